package cz.dorvezo.libsoftphone.data;

/**
 * Where the call's audio plays.
 */
public enum AudioRoute {
	/**
	 * SCO carries call audio both ways; A2DP is the one-way media profile.
	 */
	Receiver, Speaker, Headset, BluetoothSCO, BluetoothA2DP
}
