package cz.dorvezo.ali.internal.network;

/**
 * Told when the device's network connectivity changes.
 */
public interface NetworkChangeListener {
	/**
	 * No detail of the change is passed.
	 */
	void onNetworkChangeDetected();
}
