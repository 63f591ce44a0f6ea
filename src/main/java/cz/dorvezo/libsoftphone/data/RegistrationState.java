package cz.dorvezo.libsoftphone.data;

/**
 * An account's registration with its server.
 */
public enum RegistrationState {
	/**
	 * Discovering, Registering and Unregistering are transitions; the other states are where a
	 * registration settles.
	 */
	None, Discovering, Registering, Registered, Unregistering, NotRegistered, Error
}
