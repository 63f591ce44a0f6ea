/*
 * Starts the application when the device finishes booting or when the custom launch-in-background
 * action arrives, but only if the run-at-boot flag or the Tasker support flag is set; any other
 * action is logged as an error and ignored.
 */
package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

public class BootReceiver extends BroadcastReceiver {
	private static final Log LOG = new Log(BootReceiver.class);
	public static final String BOOT_RECEIVER_PREFERENCES = "BOOT_RECEIVER_PREFERENCES";
	public static final String ENABLE_TASKER_SUPPORT = "enableTaskerSupport";
	public static final String TASKER_SUPPORT_PREFERENCES = "TASKER_SUPPORT_PREFERENCES";
	public static final String ACTION_LAUNCH_IN_BACKGROUND = "cz.dorvezo.softphone.actions.LAUNCH_IN_BACKGROUND";
	/**
	 * Start the application after boot
	 * Set to true/false
	 */
	public static final String REBOOT_START = "rebootStart";

	@Override
	public void onReceive(@NonNull Context context, @NonNull Intent intent) {
		String action = intent.getAction();

		if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !ACTION_LAUNCH_IN_BACKGROUND.equals(action)) {
			LOG.error("Received wrong intent: %s", intent);
			return;
		}

		// The two flags live in separate private preference files and both default to false, so
		// with nothing stored the app is not started.
		SharedPreferences prefs = context.getSharedPreferences(BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences taskerSupportPrefs = context.getSharedPreferences(TASKER_SUPPORT_PREFERENCES, Context.MODE_PRIVATE);
		if (!prefs.getBoolean(BootReceiver.REBOOT_START, false) &&
				!taskerSupportPrefs.getBoolean(BootReceiver.ENABLE_TASKER_SUPPORT, false)) {
			// Neither "run at boot" nor "run in background to support Tasker plugin" is enabled => do not start
			return;
		}

		// Start the application.
		Application.start();
	}
}
