/*
 * Writes a provisioning file with five action buttons, starts the app and answers a call, then
 * opens the call screen's commands panel and taps each button by its shown name. Each button's
 * effect is checked through the engine: digits collected for the call, a toast after the web
 * request, or the state of a call. The find, tap and hasText helpers walk the view tree, so
 * buttons are found by label rather than by id. The main looper is idled after each step that
 * posts work back to it.
 */
package cz.dorvezo.actionbutton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.fragment.CallFragment;
import cz.dorvezo.softphone.call.widget.CallControlButton;
import cz.dorvezo.softphone.call.widget.InCallDtmfView;
import cz.dorvezo.stubs.ActionButtonWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionButtonStorageTest {

	@Test
	public void provisionedButtonsShowInTheCallScreenSendDigitsAndCallTheirWebService() throws Exception {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		// The balance button's URI is built from the port the service reports through getPort, so
		// the provisioning text can only be built inside this try block.
		try (ActionButtonWebService service = new ActionButtonWebService(0)) {
			// The file is saved before Application.start, so the start reads these buttons from
			// it.
			Xml.parse("<provisioning><accounts><account><id>acc1</id><username>100</username><host>127.0.0.1</host></account>"
					+ "</accounts><actionButtons>"
					+ "<actionButton><id>voicemail</id><displayName>Voicemail</displayName><actionType>dtmf</actionType>"
					+ "<actionValue>*97#</actionValue></actionButton>"
					+ "<actionButton><id>balance</id><displayName>Balance</displayName><actionType>webService</actionType>"
					+ "<uri>http://127.0.0.1:" + service.getPort() + "/balance?user=100</uri></actionButton>"
					+ special("Answer", "answer") + special("Reject", "reject") + special("End call", "hangup")
					+ "</actionButtons></provisioning>").save(app.getProvisioningFile());
			Application.start();
			// The call is posted to the events and answered through Instance.Remote, so the call
			// screen has a call to control.
			CallEvent call = new CallEvent("bob@127.0.0.1");
			Instance.Events.post(call);
			Instance.Remote.answer(call, false);
			idle();

			CallActivity screen = Robolectric.buildActivity(CallActivity.class, CallActivity.getStartCallActivityIntent(app, false)).setup().get();
			((CallFragment) screen.getSupportFragmentManager().findFragmentById(R.id.call_fragment_container)).onCommandsButtonClicked();
			idle();
			// A null text matches the first InCallDtmfView in the tree by class alone.
			InCallDtmfView buttons = find(screen.getWindow().getDecorView(), InCallDtmfView.class, null);

			tap(find(buttons, CallControlButton.class, "Voicemail"));
			// The collected digits must equal the button's actionValue exactly.
			assertEquals("*97#", Instance.Calls.getDtmfDigits(call));

			tap(find(buttons, CallControlButton.class, "Balance"));
			// The web request runs off the main thread, so idleUntil polls for the toast for at
			// most 10 s instead of a single idle.
			TestProvisioning.idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals("Balance: GET /balance?user=100", ShadowToast.getTextOfLatestToast());

			// special buttons act on the controlled call: reject or answer one that rings, end one
			CallEvent rejected = Instance.Remote.call(null, "carol@127.0.0.1", false);
			idle();
			tap(find(buttons, CallControlButton.class, "Reject"));
			// The ringing call is posted and the looper idled before the tap, so the Reject button
			// acts on that call.
			assertEquals(CallEvent.Result.REJECTED, rejected.getResult());
			CallEvent answered = Instance.Remote.call(null, "dave@127.0.0.1", false);
			idle();
			tap(find(buttons, CallControlButton.class, "Answer"));
			assertEquals(Call.State.Established, Instance.Calls.getState(answered));
			tap(find(buttons, CallControlButton.class, "End call"));
			assertEquals(Call.State.Terminated, Instance.Calls.getState(answered));
		}
	}

	/**
	 * Builds a button of type special whose id and actionValue are both the value, e.g.
	 * special("Reject", "reject") gives id reject, label Reject, value reject.
	 */
	private static String special(String name, String value) {
		return "<actionButton><id>" + value + "</id><displayName>" + name + "</displayName><actionType>special</actionType>"
				+ "<actionValue>" + value + "</actionValue></actionButton>";
	}

	/** The first view of the class in the tree, holding a text view with the text if one is given. */
	private static <T extends View> T find(View view, Class<T> type, String text) {
		// Depth-first: the view itself is tested before its children, so an outer match wins over
		// one nested inside it.
		if (type.isInstance(view) && (text == null || hasText(view, text))) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Clicks the part of the view that takes clicks. */
	private static void tap(View view) {
		// A view with click listeners is clicked and its children are not visited; otherwise every
		// child is visited, so several clickable children would all be clicked.
		if (view.hasOnClickListeners()) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i));
		}
	}

	private static boolean hasText(View view, String text) {
		// A text view must match the text exactly; a group matches if any descendant text view
		// does, through find, so find and hasText recurse into each other.
		if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
		return view instanceof ViewGroup && find(view, TextView.class, text) != null;
	}

	/**
	 * Runs only tasks already queued on the main looper; it does not wait for background threads,
	 * unlike TestProvisioning.idleUntil.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
