package cz.dorvezo.libsoftphone.network;

/**
 * The kind of network the device is connected through.
 */
public enum Network {
	/**
	 * None stands for no connection at all.
	 */
	None, Wifi, Cellular
}
