package cz.dorvezo.softphone.telecom;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;

/**
 * The application's connection service, which its phone accounts name ({@link PhoneAccountUtil}); the running one
 * is at hand through {@link #getInstance()}.
 */
public class ConnectionService extends cz.dorvezo.libsoftphone.telecom.ConnectionService {

	@Nullable private static ConnectionService sInstance;

	static {
		AndroidUtil.onNewApplication(() -> sInstance = null);
	}

	/** The running service, or null when the system has not bound it. */
	@Nullable
	public static ConnectionService getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept so others can reach the running service.
		sInstance = this;
		// The system can create the service while the application is not running; it is started
		// here so the calls have it.
		if (!Application.isRunning()) {
			Application.start();
		}
	}

	@Override
	public void onDestroy() {
		// Cleared only if still this instance, so a newer service created before this one is
		// destroyed stays reachable.
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}
}
