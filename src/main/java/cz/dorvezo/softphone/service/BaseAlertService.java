package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.ViewUtil;

/**
 * Base of the services that show a window above other applications (an overlay, a "system alert window").
 * Subclasses add their view to {@link #mWindowManager} with {@link #mWindowParams}, which they may adjust first;
 * without the overlay permission they ask the user for it instead.
 */
public abstract class BaseAlertService extends Service {

	/** Checks of what the system allows. */
	protected static final class API {
		private API() {
		}

		/** Whether the application may draw over other applications. */
		public static boolean hasOverlayPermission() {
			// Without this permission, adding a TYPE_APPLICATION_OVERLAY window is refused, so
			// subclasses check it before adding their view.
			return Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
		}
	}

	protected WindowManager mWindowManager;
	protected WindowManager.LayoutParams mWindowParams;

	@Override
	@CallSuper
	public void onCreate() {
		super.onCreate();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Overlay type above other applications; FLAG_NOT_FOCUSABLE leaves key input to the
		// application underneath; TRANSLUCENT keeps transparent pixels see-through. Wrap content
		// until a subclass sets a size.
		mWindowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
	}

	@Nullable
	@Override
	public IBinder onBind(@NonNull Intent intent) {
		// Started, not bound: null refuses binding.
		return null;
	}

	/**
	 * Tells the user that the overlay needs the permission to draw over other applications and offers its settings
	 * screen. The dialog shows over the application's last activity; with none, the settings screen opens directly.
	 */
	protected void showOverlayPermissionDialog(@NonNull Context context) {
		// The "package:" uri opens this application's own entry in the overlay settings rather
		// than the list of all applications.
		Intent settings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
		Activity activity = Activity.getLast();
		// With no live activity there is nothing to show the dialog over, and starting an activity
		// from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (activity == null || activity.isFinishing()) {
			settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(settings);
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.overlay_permission_title)
				.setMessage(R.string.overlay_permission_message)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.overlay_permission_settings, (d, which) -> activity.startActivity(settings))
				.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}
}
