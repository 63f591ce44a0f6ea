/*
 * Checks the floating call bubbles. When the call screen is stopped during an answered call, the
 * app starts an overlay service whose view is added to the window manager. The tests build that
 * service from the start intent the app issued and inspect the last view it added. The audio case
 * enables the calling accounts, taps the bubble, expects the call screen and the service stopping
 * itself, and then expects a stop after hangup. The video case expects VideoService to add a
 * VideoView.
 */
package cz.dorvezo.softphone.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.widget.VideoView;
import cz.dorvezo.softphone.service.CallActivityButtonService;
import cz.dorvezo.softphone.service.VideoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InCallOverlayManagerTest {

	@Test
	public void bubbleShowsWhenTheCallScreenIsLeftOpensItAndStopsWithTheCall() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		// Overlay permission is granted up front because the bubble draws over other apps.
		ShadowSettings.setCanDrawOverlays(true);
		Xml.parse("<provisioning><settings><callIntegrationMode>managed</callIntegrationMode></settings><accounts><account>"
				+ "<id>acc1</id><username>100</username><host>127.0.0.1</host></account></accounts></provisioning>")
				.save(app.getProvisioningFile());
		Application.start();
		// the user enables the app's calling account in the system settings
		TelecomManager telecom = app.getSystemService(TelecomManager.class);
		// Every registered account handle is enabled, whichever ones the app registered.
		for (PhoneAccountHandle handle : shadowOf(telecom).getAllPhoneAccountHandles()) {
			shadowOf(telecom).enablePhoneAccount(handle, true);
		}
		idle();

		// Bob calls in, and the call is answered only after a CallActivity exists.
		CallEvent call = Instance.Remote.call(null, "bob@127.0.0.1", false);
		idle();
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
				CallActivity.getStartCallActivityIntent(app, false)).setup();
		Instance.Calls.answerIncoming(call, new Call.DesiredMedia(false, false));
		idle();

		// the call screen is left: the bubble service starts
		screen.pause().stop();
		// A 300 ms idle lets the work queued after stop run, and the bubble service is expected to
		// have started by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent started = next(app, false, CallActivityButtonService.class);

		// its view shows over other apps; a tap opens the call screen
		ServiceController<CallActivityButtonService> bubble = Robolectric.buildService(CallActivityButtonService.class, started).create();
		WindowManager windows = (WindowManager) bubble.get().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
		// The bubble's view is the last one added to the window manager; earlier started
		// activities are then drained so the next read sees only the one the tap launches.
		View view = views.get(views.size() - 1);
		while (shadowOf(app).getNextStartedActivity() != null) ;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A down and an up at the same spot 50 ms apart are expected to count as a tap on the
		// bubble.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The bubble stops itself once it has opened the call screen.
		assertTrue(shadowOf(bubble.get()).isStoppedBySelf());

		// the call ends: the bubble is stopped
		Instance.Remote.hangup(call);
		idle();
		// next throws if the bubble service was never stopped.
		next(app, true, CallActivityButtonService.class);
	}

	@Test
	public void videoCallGetsAVideoBubble() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Xml.parse("<provisioning><accounts><account><id>acc1</id><username>100</username><host>127.0.0.1</host></account>"
				+ "</accounts></provisioning>").save(app.getProvisioningFile());
		Application.start();
		idle();
		CallEvent call = Instance.Remote.call(null, "bob@127.0.0.1", true);
		idle();
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
				CallActivity.getStartCallActivityIntent(app, false)).setup();
		Instance.Calls.answerIncoming(call, Call.DesiredMedia.videoBothWays());
		idle();

		screen.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// For a video call, VideoService is started rather than the button service.
		ServiceController<VideoService> bubble = Robolectric.buildService(VideoService.class, next(app, false, VideoService.class)).create();
		WindowManager windows = (WindowManager) bubble.get().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
		assertTrue(views.get(views.size() - 1) instanceof VideoView);
	}

	/** The next intent that started (or stopped) the service, skipping other services'. */
	private static Intent next(Application app, boolean stopped, Class<?> service) {
		// Each read consumes the queued intent, so the intents of skipped services are gone for
		// later calls.
		for (Intent intent; (intent = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null; ) {
			if (service.getName().equals(intent.getComponent().getClassName())) return intent;
		}
		// Reached when the queue runs out without a match.
		throw new AssertionError(service.getSimpleName() + (stopped ? " not stopped" : " not started"));
	}

	private static void idle() {
		// Runs only the tasks already due, without advancing the fake clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
