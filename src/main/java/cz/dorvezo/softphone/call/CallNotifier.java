/*
 * Turns new call and call state events into UI. Outgoing calls always open the call activity;
 * incoming calls go through a strategy picked once by API level at class load. State changes are
 * passed to the NotificationHandler given to the constructor.
 */
package cz.dorvezo.softphone.call;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.telecom.PhoneAccountUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Types;

public class CallNotifier {

	private static final Log LOG = new Log(CallNotifier.class);

	private static final CallNotifier.Api21 API;

	static {
		// Each subclass extends the one below it and delegates via super, so on Q and above the
		// Api29 check runs first, then Api23's dialer check, then Api21 starts the activity.
		API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29() :
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() :
						new Api21();
	}

	private NotificationHandler mNotificationHandler;

	public CallNotifier(@NonNull NotificationHandler notificationHandler) {
		mNotificationHandler = notificationHandler;
	}

	public void onNewCall(@NonNull CallEvent event) {
		// direction 2: outgoing call
		if (event.getDirection() == Event.DIRECTION_OUTGOING) {
			CallActivity.startCallActivity(Application.instance());
		} else {
			// The transient "notifyUser" value is converted with true given as the fallback; when
			// it yields false, no call UI is started for the incoming call.
			final boolean notifyUser = Types.toBool(event.transients.get("notifyUser"), true);
			if (notifyUser) {
				API.onNewCall(Application.instance(), event);
			}
		}
	}

	public void onCallStateChanged(CallEvent event, Call.State state) {
		mNotificationHandler.doNotification(event, state);
	}

	@TargetApi(29)
	private static class Api29 extends Api23 {

		@Override
		public void onNewCall(@NonNull Context context, @NonNull CallEvent event) {
			boolean fullScreenIncomingCall = SoftphoneGuiContext.instance().incomingCallFullscreen.get();
			// direction 1: incoming call
			boolean hasIncomingCall = event.getDirection() == Event.DIRECTION_INCOMING;
			boolean isCallEstablished = Instance.Calls.getState(event) == Call.State.Established;
			// The call screen is skipped only when the full-screen setting is off, the app is in
			// the background, the call is incoming and not yet established; for example, a
			// background ringing call with the setting off starts nothing here.
			if (fullScreenIncomingCall || !Utils.isAppInBackground() || !hasIncomingCall || isCallEstablished) {
				super.onNewCall(context, event);
			}
		}

	}

	@TargetApi(23)
	private static class Api23 extends Api21 {
		@Override
		public void onNewCall(@NonNull Context context, @NonNull CallEvent event) {
			// With system dialer integration on, the app starts no call activity of its own.
			if (PhoneAccountUtil.isSystemDialerIntegrationEnabled()) {
				LOG.debug("Not showing app call UI, system call UI should appear automatically.");
			} else {
				super.onNewCall(context, event);
			}
		}
	}

	@TargetApi(21)
	private static class Api21 {
		/**
		 * Final step of the chain: open the call activity directly.
		 */
		public void onNewCall(@NonNull Context context, @NonNull CallEvent event) {
			CallActivity.startCallActivity(context);
		}
	}

}
