package cz.dorvezo.push;

import cz.dorvezo.ali.Log;

/**
 * The push handler of an app without push notifications: there is nothing to register with.
 */
public class DummyPushHandler extends PushHandler {
	private static final Log LOG = new Log(DummyPushHandler.class);

	@Override
	public void register() {
		// Only logs; this handler never hands a push token to the engine.
		LOG.debug("Push notifications are off, nothing to register");
	}
}
