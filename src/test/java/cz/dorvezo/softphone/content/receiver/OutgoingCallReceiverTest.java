/*
 * Provisions the app to catch numbers dialled in the system dialer, using the voiceCall action. It
 * then sends ACTION_NEW_OUTGOING_CALL as an ordered broadcast and reads the result data that
 * reaches the final receiver. A null result, together with one more non-terminal call, shows the
 * app took the number over and placed its own call. The number coming back unchanged, with no new
 * call, means it was left to the system. The second test covers three such cases: after an
 * ignore-next broadcast, with the gsmCall action, and with managed call integration and every
 * phone account enabled.
 */
package cz.dorvezo.softphone.content.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest {
	private static final String NUMBER = "+420700100200";

	private CloudphoneApplication mApp;

	@Before
	public void start() {
		mApp = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		Xml.parse("<provisioning><settings><catchNewNativeOutgoingCall>enabled</catchNewNativeOutgoingCall>"
				+ "<catchNewNativeOutgoingCallAction>voiceCall</catchNewNativeOutgoingCallAction></settings><accounts><account>"
				+ "<id>acc1</id><username>100</username><host>127.0.0.1</host></account></accounts></provisioning>")
				.save(mApp.getProvisioningFile());
		Application.start();
		idle();
	}

	@Test
	public void dialledNumberIsTakenOverAndRedialledByTheDialAction() {
		// The count is taken first, so the check is relative to any calls already open.
		int calls = Instance.Calls.getNonTerminalCount();
		assertNull(dial());
		assertEquals(calls + 1, Instance.Calls.getNonTerminalCount());
	}

	@Test
	public void dialledNumberIsLeftAloneAfterIgnoreNextForGsmAndWithCallIntegration() {
		int calls = Instance.Calls.getNonTerminalCount();
		// The ignore-next request is itself a broadcast, so it is delivered with idle() before the
		// dial that it should affect.
		mApp.sendBroadcast(new Intent("cz.dorvezo.softphone.ACTION_CALL_IGNORE_NEXT"));
		idle();
		assertEquals(NUMBER, dial());

		SoftphoneGuiContext.instance().catchNewNativeOutgoingCallAction.set("gsmCall");
		// With the gsmCall action, the number is also handed back unchanged.
		assertEquals(NUMBER, dial());

		SoftphoneGuiContext.instance().catchNewNativeOutgoingCallAction.set("voiceCall");
		SoftphoneGuiContext.instance().callIntegrationMode.set("managed");
		TelecomManager telecom = mApp.getSystemService(TelecomManager.class);
		// Every phone account the telecom shadow knows is enabled, so the managed integration mode
		// has an enabled account while the next dial runs.
		for (PhoneAccountHandle handle : shadowOf(telecom).getAllPhoneAccountHandles()) {
			shadowOf(telecom).enablePhoneAccount(handle, true);
		}
		assertEquals(NUMBER, dial());
		// None of the three dials in this test may have added a call.
		assertEquals(calls, Instance.Calls.getNonTerminalCount());
	}

	/** The system's broadcast of a number dialled in its dialer; the number that it goes on to call, or null. */
	private String dial() {
		// A one-element array lets the anonymous receiver store its result. The initial marker
		// makes an undelivered broadcast fail the assertions instead of reading as null.
		String[] result = {"not delivered"};
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER);
		// The final receiver runs after the app's receiver and reads the result data the chain
		// left; the initial result data is the dialled number.
		mApp.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, NUMBER, null);
		// Both the app's receiver and the final receiver run only when the looper is idled, so
		// this must come before result[0] is read.
		idle();
		return result[0];
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
