package cz.dorvezo.libsoftphone.internal;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the application in the foreground, with the engine's status notification, while calls are in progress.
 */
public class SDKForegroundService extends Service {
	/**
	 * The running instances; getActiveServices hands out a copy, so callers iterate a snapshot.
	 */
	private static final List<SDKForegroundService> sActive = Collections.synchronizedList(new ArrayList<>());
	@Nullable private static Notification sNotification;

	static {
		AndroidUtil.onNewApplication(() -> {
			// A new application instance starts with no running services and no notification.
			sActive.clear();
			sNotification = null;
		});
	}

	/** The instances of the service that run now. */
	@NonNull
	public static List<SDKForegroundService> getActiveServices() {
		return new ArrayList<>(sActive);
	}

	/** Runs the service while there are calls, with the status notification if there is one. */
	public static void update(int calls) {
		Context context = AndroidUtil.getApplicationContext();
		Intent intent = new Intent(context, SDKForegroundService.class);
		// With no notification the service is not started, because a foreground start must be
		// followed by startForeground, which needs one.
		if (calls > 0 && sNotification != null) {
			ContextCompat.startForegroundService(context, intent);
		} else if (calls == 0 && !sActive.isEmpty()) {
			context.stopService(intent);
		}
	}

	/** The notification the service shows; a running service shows the new one at once. */
	public static void setNotification(@NonNull Notification notification) {
		sNotification = notification;
		// Iterates a copy, so instances created or destroyed meanwhile don't disturb the loop.
		for (SDKForegroundService service : getActiveServices()) {
			service.startForeground(Instance.Notifications.STATUS_NOTIFICATION_ID, notification);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sActive.add(this);
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		if (sNotification != null) startForeground(Instance.Notifications.STATUS_NOTIFICATION_ID, sNotification);
		// The system does not restart it after killing it; update starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		sActive.remove(this);
		super.onDestroy();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
