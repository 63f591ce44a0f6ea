package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.util.CallUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the call tests share: the provisioned start, home's keypad, the call screen it opens, the history. */
final class CallScreens {
	/** The screens a test has started. */
	private static final List<ActivityController<?>> sScreens = new ArrayList<>();

	private CallScreens() {
	}

	/** The app started, provisioned with one account and the settings (name, value, …); home on top. */
	static ActivityController<HomeActivity> start(String... settings) {
		// Settings must come in pairs: an odd count throws at settings[i + 1]. Names and values go
		// into the XML unescaped.
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		StringBuilder xml = new StringBuilder("<provisioning><settings>");
		for (int i = 0; i < settings.length; i += 2) {
			xml.append('<').append(settings[i]).append('>').append(settings[i + 1]).append("</").append(settings[i]).append('>');
		}
		xml.append("</settings><accounts><account><id>acc1</id><username>100</username><host>127.0.0.1</host></account>")
				.append("</accounts></provisioning>");
		// Written before Application.start so the start reads this provisioning.
		Xml.parse(xml.toString()).save(app.getProvisioningFile());
		TestProvisioning.eulaAgreed();
		Application.start();
		idle();
		// Calls left in the engine are closed before the screen list is dropped.
		closeCalls();
		// Drops the previous test's controllers, so background() touches only this test's screens.
		sScreens.clear();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		sScreens.add(home);
		return home;
	}

	/** The user leaves the app: every screen started goes to the background. */
	static void background() {
		for (ActivityController<?> screen : sScreens) {
			// Screens already in the background are skipped.
			if (((Activity) screen.get()).isActivityResumed()) {
				screen.pause().stop();
			}
		}
		idle();
	}

	/** Closes the calls left over, so that the engine (which outlives a test) serves each test empty. */
	static void closeCalls() {
		for (CallEvent call : CallUtil.getAllCalls()) {
			Instance.Calls.close(call);
		}
		idle();
	}

	/** Types the number on home's keypad and presses call. */
	static void dial(HomeActivity home, String number) {
		((EditText) home.findViewById(R.id.keypad_number)).setText(number);
		home.findViewById(R.id.keypad_call).performClick();
		idle();
	}

	/** Dials the number on home's keypad; the far side answers; the call screen that comes up. */
	static CallActivity answered(HomeActivity home, String number) {
		dial(home, number);
		CallActivity screen = nextCallScreen();
		// Lets the call reach ringing before the far side answers.
		idleFor(600);
		Instance.Remote.answer(controlled(), false);
		idle();
		return screen;
	}

	/** The call screen that the program asked for last, started (null if it asked for none). */
	static CallActivity nextCallScreen() {
		Intent intent;
		// Drains the started-activity queue. Intents for other screens are consumed and lost.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// An intent without a component is skipped rather than throwing.
			if (CallActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
				ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, intent).setup();
				sScreens.add(screen);
				return screen.get();
			}
		}
		return null;
	}

	static CallEvent controlled() {
		// Fails here with a clear assertion instead of a later NullPointerException.
		CallEvent call = GuiCallHandler.getInstance().getControlledCall();
		assertNotNull(call);
		return call;
	}

	static String text(CallActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean shown(CallActivity screen, int id) {
		View view = screen.findViewById(id);
		// A missing view counts as not shown.
		return view != null && view.isShown();
	}

	/** Clicks a button of the call controls (the round button inside it takes the click). */
	static void control(CallActivity screen, int id) {
		screen.findViewById(id).findViewById(R.id._action_btn).performClick();
		idle();
	}

	static void click(CallActivity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** The call as the history holds it, or null. */
	static CallEvent inHistory(CallEvent call) {
		for (Event event : Instance.Events.fetch(new CallEventQuery()).events) {
			// Compared by identity, so the history must hold the very same object.
			if (event == call) return call;
		}
		return null;
	}

	static void idle() {
		// idle() runs only tasks already due; idleFor below also moves the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
