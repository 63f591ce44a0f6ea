/*
 * Drives the call screens with the CallScreens helpers. Each test starts the app, places calls
 * from the keypad or receives them through Instance.Remote, which plays the far end. It then
 * checks the screen's state text and buttons, the engine's call state, the history result and the
 * notifications. The microphone permission is granted before each test, and leftover calls are
 * closed after it so none carry into the next.
 */
package cz.dorvezo.softphone.call;

import static cz.dorvezo.softphone.call.CallScreens.click;
import static cz.dorvezo.softphone.call.CallScreens.controlled;
import static cz.dorvezo.softphone.call.CallScreens.dial;
import static cz.dorvezo.softphone.call.CallScreens.idle;
import static cz.dorvezo.softphone.call.CallScreens.idleFor;
import static cz.dorvezo.softphone.call.CallScreens.inHistory;
import static cz.dorvezo.softphone.call.CallScreens.nextCallScreen;
import static cz.dorvezo.softphone.call.CallScreens.shown;
import static cz.dorvezo.softphone.call.CallScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.net.ConnectivityManager;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.app.WebCallbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	@Before
	public void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@After
	public void close() {
		// Runs even when an assertion failed midway, so calls still open are closed.
		CallScreens.closeCalls();
	}

	@Test
	public void outgoingCallFromTheKeypadShowsItsStatesAndEndsInTheHistory() {
		HomeActivity home = CallScreens.start().get();
		// An empty number must open no screen and start no call.
		dial(home, "");
		assertNull(nextCallScreen());
		assertEquals(0, Instance.Calls.getNonTerminalCount());

		dial(home, "200");
		CallActivity screen = nextCallScreen();
		CallEvent call = controlled();
		// The dialled digits reach the engine unchanged.
		assertEquals("200", call.getRemoteUser().getTransportUri());
		assertEquals("Trying", text(screen, R.id.call_state));
		// After 600 ms of virtual time the outgoing call shows Ringing; the far end answers below.
		idleFor(600);
		assertEquals("Ringing", text(screen, R.id.call_state));
		Instance.Remote.answer(call, false);
		idle();
		assertEquals("Established", text(screen, R.id.call_state));

		// The call was established before the hang-up, so the history records ANSWERED, not a
		// failure.
		click(screen, R.id.hangup_btn);
		assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
		assertEquals(CallEvent.Result.ANSWERED, inHistory(call).getResult());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void incomingCallsAreAnsweredRejectedOrIgnoredOnTheScreenAndFromTheNotification() {
		CallScreens.start();
		// The far end calling in: each such call opens a call screen while the app is in the
		// foreground.
		CallEvent answered = Instance.Remote.call(null, "bob@127.0.0.1", false);
		idle();
		CallActivity screen = nextCallScreen();
		// An incoming screen offers answer, reject and ignore together.
		assertTrue(shown(screen, R.id.answer_btn) && shown(screen, R.id.reject_btn) && shown(screen, R.id.ignore_btn));
		click(screen, R.id.answer_btn);
		assertEquals(Call.State.Established, Instance.Calls.getState(answered));
		assertTrue(shown(screen, R.id.hangup_btn));
		Instance.Remote.hangup(answered);
		idle();
		assertEquals(CallEvent.Result.ANSWERED, inHistory(answered).getResult());

		CallEvent rejected = Instance.Remote.call(null, "bob@127.0.0.1", false);
		idle();
		click(nextCallScreen(), R.id.reject_btn);
		assertEquals(CallEvent.Result.REJECTED, inHistory(rejected).getResult());

		CallEvent ignored = Instance.Remote.call(null, "bob@127.0.0.1", false);
		idle();
		screen = nextCallScreen();
		click(screen, R.id.ignore_btn);
		assertEquals(Call.State.IncomingIgnored, Instance.Calls.getState(ignored));
		// Ignoring keeps the screen but hides the ignore button; when the caller then hangs up,
		// the call counts as MISSED.
		assertFalse(shown(screen, R.id.ignore_btn));
		Instance.Remote.hangup(ignored);
		idle();
		assertEquals(CallEvent.Result.MISSED, inHistory(ignored).getResult());

		// in the background only the notification rings; its actions answer or decline
		CallScreens.background();
		// The app is in the background, so the check below expects no call screen, only the
		// notification.
		CallEvent fromNotification = Instance.Remote.call(null, "carol@127.0.0.1", false);
		idle();
		assertNull(nextCallScreen());
		action(R.string.answer);
		assertEquals(Call.State.Established, Instance.Calls.getState(fromNotification));
		// Answering from the notification still brings up the call screen.
		assertNotNull(nextCallScreen());
		// No idle here; action() below first idles 100 ms, which lets this hang-up and the new
		// call settle.
		Instance.Remote.hangup(fromNotification);
		CallEvent declined = Instance.Remote.call(null, "carol@127.0.0.1", false);
		idle();
		// The dismiss action declines the call, which the history records as REJECTED.
		action(R.string.dismiss);
		assertEquals(CallEvent.Result.REJECTED, inHistory(declined).getResult());
	}

	@Test
	public void numberRewritingRulesRewriteTheNumberAndActOnTheCall() {
		HomeActivity home = CallScreens.start().get();
		// as the rule editor saves them
		Instance.preferences.numberRewritingOutgoing.set("<rewriting><rule><condition type=\"equals\" param=\"555\"/>"
				+ "<action type=\"append\" param=\"77\"/><action type=\"record_call\" param=\"\"/></rule></rewriting>");
		// Outgoing: a number equal to 555 gets 77 appended and is recorded. Incoming: a leading 00
		// is replaced by + and the call is rejected.
		Instance.preferences.numberRewritingIncoming.set("<rewriting><rule><condition type=\"start_with\" param=\"00\"/>"
				+ "<action type=\"replace_with\" param=\"+\"/><action type=\"reject_call\" param=\"\"/></rule></rewriting>");

		// Worked example: dialling 555 matches the equals rule, so it becomes 555 + 77 = 55577 and
		// recording starts.
		CallScreens.answered(home, "555");
		CallEvent outgoing = controlled();
		assertEquals("55577", outgoing.getRemoteUser().getTransportUri());
		assertEquals(Call.RecordingStatus.State.Recording, Instance.Calls.isRecording(outgoing).state);

		// Worked example: 00420555 starts with 00, so it becomes +420555, and the same rule's
		// reject_call action rejects the call.
		CallEvent incoming = Instance.Remote.call(null, "00420555@127.0.0.1", false);
		idle();
		assertEquals("+420555@127.0.0.1", incoming.getRemoteUser().getTransportUri());
		assertEquals(CallEvent.Result.REJECTED, inHistory(incoming).getResult());
	}

	@Test
	public void missedCallsEndTheRingingAndAreCountedInTheirNotice() {
		CallScreens.start();
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		CallEvent gaveUp = Instance.Remote.call(null, "bob@127.0.0.1", false);
		// Gives the incoming-call notification 100 ms to be posted before checking it.
		idleFor(100);
		assertNotNull(shadowOf(manager).getNotification(NotificationHandler.ID_CALL_INCOMING));
		Instance.Remote.hangup(gaveUp);
		idleFor(100);
		// When the caller gives up, the ringing notification must be removed.
		assertNull(shadowOf(manager).getNotification(NotificationHandler.ID_CALL_INCOMING));

		// a missed call push: into the history and the notice, with no ringing
		nextCallScreen();
		// The nextCallScreen() just above consumes the screen of the earlier call, so the
		// assertNull after the push sees only what the push opened.
		Instance.Notifications.Push.handle(Xml.parse("<push><from>carol@127.0.0.1</from><alert>incoming_call_missed</alert></push>"));
		idleFor(100);
		assertNull(nextCallScreen());
		assertNull(shadowOf(manager).getNotification(NotificationHandler.ID_CALL_INCOMING));
		CallEventQuery query = new CallEventQuery();
		query.remoteUserPattern = "carol@127.0.0.1";
		// The push creates a history entry for its sender, and it is the only call from that
		// address in this test.
		assertEquals(CallEvent.Result.MISSED, ((CallEvent) Instance.Events.fetch(query).events[0]).getResult());
		String two = RuntimeEnvironment.getApplication().getResources().getQuantityString(R.plurals.lbl_missed_calls, 2, 2);
		// Worked example: the call above that ended unanswered plus this pushed one make 2, so the
		// title must be the plural text for 2.
		assertEquals(two, shadowOf(manager).getNotification(NotificationHandler.ID_MISSED_CALL).extras.getString(Notification.EXTRA_TITLE));
	}

	/** A second call that failed took the in-call notification of the first call, still going on, with it. */
	@Test
	public void theCallGoingOnKeepsItsNotificationWhenASecondCallFails() {
		// The business setting is on. The first call to 200 is answered and stays up while a
		// second call to 300 is placed.
		HomeActivity home = CallScreens.start("isBusiness", "1").get();
		CallScreens.answered(home, "200");
		dial(home, "300");
		CallEvent busy = controlled();
		idleFor(600);
		// The far end hanging up while the second call rings leaves it in Busy, as asserted next.
		Instance.Remote.hangup(busy);
		idleFor(100);
		assertEquals(Call.State.Busy, Instance.Calls.getState(busy));
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		assertNotNull("the first call's in-call notification", shadowOf(manager).getNotification(NotificationHandler.ID_CALL_IN_PROGRESS));
	}

	/** Fires the action of the incoming call's notification that has the label. */
	private static void action(int label) {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Gives the incoming-call notification time to be posted before it is read.
		CallScreens.idleFor(100);
		Notification notification = shadowOf(manager).getNotification(NotificationHandler.ID_CALL_INCOMING);
		for (Notification.Action action : notification.actions) {
			// Action titles are CharSequences, so they are compared by content against the label's
			// string.
			if (RuntimeEnvironment.getApplication().getString(label).contentEquals(action.title)) {
				try {
					action.actionIntent.send();
				} catch (PendingIntent.CanceledException e) {
					throw new AssertionError(e);
				}
				// Lets the pending intent's receiver act on the call before the caller checks the
				// result.
				idle();
				return;
			}
		}
		// No action with that label: the test fails, naming the label's resource id.
		throw new AssertionError("no action " + label);
	}

	@Test
	public void aFailedCallIsRetriedOrClosed() {
		HomeActivity home = CallScreens.start().get();
		dial(home, "300");
		CallActivity screen = nextCallScreen();
		CallEvent busy = controlled();
		idleFor(600);
		Instance.Remote.hangup(busy);
		idle();
		// A call the far end drops while it rings shows Busy, with retry and close offered.
		assertEquals("Busy", text(screen, R.id.call_state));
		assertTrue(shown(screen, R.id.retry_btn) && shown(screen, R.id.close_btn));
		click(screen, R.id.close_btn);
		idle();
		// Closing a busy call records FAILED and leaves the GUI with no controlled call.
		assertEquals(CallEvent.Result.FAILED, inHistory(busy).getResult());
		assertNull(GuiCallHandler.getInstance().getControlledCall());
		assertTrue(screen.isFinishing());

		// no network: the call fails with an error, and "retry" places it again
		ShadowConnectivityManager connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
		// null means no active network, so the next call fails with an error.
		connectivity.setActiveNetworkInfo(null);
		dial(home, "400");
		screen = nextCallScreen();
		CallEvent failed = controlled();
		idleFor(600);
		// After 600 ms the call is in Error and the no-network toast is the latest toast.
		assertEquals(Call.State.Error, Instance.Calls.getState(failed));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_no_network), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.retry_btn);
		CallEvent retried = controlled();
		// Retry places a new call to the same number on the same screen rather than reviving the
		// failed one.
		assertNotSame(failed, retried);
		assertFalse(screen.isFinishing());
		assertEquals("400", retried.getRemoteUser().getTransportUri());
		// The failed call is left in no conference.
		assertNull(Instance.Calls.Conferences.get(failed));
	}

	@Test
	public void keypadTapOnAWebCallbackOrCallThroughAccountAsksTheProvider() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
		// Starts with webCallbackAutoAnswer set to "1"; account() then switches acc1 to each
		// provider type in turn.
		HomeActivity home = CallScreens.start("webCallbackAutoAnswer", "1").get();
		// web callback: without the user's phone number the provider refuses; with it, the app waits for the callback
		account("webCallback", "title", "Callback");
		dial(home, "200");
		// The web callback account has no wcb_number yet, so the toast carries the reason.
		assertEquals(app.getString(R.string.web_callback_failed, "The account has no phone number to call back"), ShadowToast.getTextOfLatestToast());
		account("webCallback", "wcb_number", "+420777000111");
		dial(home, "200");
		// With the number set, the engine starts no call and the app opens WebCallbackActivity to
		// wait.
		assertEquals(0, Instance.Calls.getNonTerminalCount());
		assertEquals(WebCallbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// call-through: the phone dials the provider's access number, then the callee
		account("callThrough", "cth_number", "+420222333444");
		dial(home, "200");
		// The system call goes to the access number, a comma (a dial-string pause), then the
		// dialled 200, with no engine call.
		assertEquals("+420222333444,200", shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall().address.getSchemeSpecificPart());
		assertEquals(0, Instance.Calls.getNonTerminalCount());
	}

	/** The user gives the account the type and the setting. */
	private static void account(String type, String setting, String value) {
		AccountXml account = Instance.Registration.getAccount("acc1").clone();
		account.getXml().replaceChild("type", type);
		account.getXml().replaceChild(setting, value);
		// Saving is what makes the changed type and setting apply to the next dial.
		Instance.Registration.saveAccount(account);
	}
}
