/*
 * Each test starts from the provisioned state written by the @Before method, with account acc1
 * titled Office. push hands a key/value map to Application.handlePush and idles the main looper so
 * posted work completes. The push tests never call Application.start, so the missed call test also
 * checks that the push left the app running.
 */
package cz.dorvezo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.history.EventQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * Push messages start the provisioned app and reach the engine or the app's alerts; the engine's
 * voicemail notice reaches the app's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	@Before
	public void provisioned() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
	}

	private static void push(String... pairs) {
		Map<String, String> data = new HashMap<>();
		// Pairs alternate key and value, e.g. push("alert", "x", "from", "y") gives {alert=x,
		// from=y}; an odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
		Application.handlePush(data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void missedCallPushPutsTheCallIntoTheHistory() {
		push("alert", "incoming_call_missed", "from", "sip:bob@127.0.0.1");

		assertTrue(Application.isRunning());
		boolean missed = false;
		EventQuery query = new EventQuery();
		query.eventType = CallEvent.class;
		// Every call event in the history is scanned; the flag turns true if any call from that
		// URI has the MISSED result, so other events do not fail the test.
		for (Event event : Instance.Events.fetch(query).events) {
			CallEvent call = (CallEvent) event;
			missed |= "sip:bob@127.0.0.1".equals(call.getRemoteUser().getTransportUri()) && call.getResult() == CallEvent.Result.MISSED;
		}
		assertTrue(missed);
	}

	@Test
	public void otherAlertIsShownByTheApp() {
		push("alert", "Your voicemail box is full");

		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		boolean shown = false;
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// String.valueOf turns a missing text into "null", so a notification without text
			// compares unequal instead of throwing.
			shown |= "Your voicemail box is full".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		assertTrue(shown);
	}

	@Test
	public void voicemailNoticeShowsTheBoxsCounts() {
		Application.start();
		Instance.Remote.voicemail(null, 2, 5);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The expected text fills voice_mail_notification with the account title Office and the
		// counts 2 and 5 passed to voicemail above.
		String expected = RuntimeEnvironment.getApplication().getString(R.string.voice_mail_notification, "Office", 2, 5);
		boolean shown = false;
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			shown |= expected.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		assertTrue(shown);
	}
}
