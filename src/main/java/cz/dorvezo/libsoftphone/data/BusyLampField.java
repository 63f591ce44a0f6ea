package cz.dorvezo.libsoftphone.data;

/**
 * The watched party's line state, as busy lamp field subscriptions report it.
 */
public enum BusyLampField {
	/**
	 * Ringing and Established describe the watched line's call, not this side's.
	 */
	Unknown, Idle, Ringing, Established, Error
}
