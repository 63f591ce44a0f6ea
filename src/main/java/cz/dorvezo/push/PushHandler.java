package cz.dorvezo.push;

import androidx.annotation.MainThread;

/**
 * Connects the app to a push service, so that the accounts' servers can wake it for calls and messages. The
 * application registers it at start and whenever the network comes back.
 */
public abstract class PushHandler {

	/** Registers the device with the push service and hands its token to the engine. */
	@MainThread
	public abstract void register();
}
