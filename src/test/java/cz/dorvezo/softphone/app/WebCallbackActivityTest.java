/*
 * Replaces the telecom service shadow with one that counts answered calls. The test provisions one
 * account, starts the app and opens WebCallbackActivity, then checks its waiting dialog. A ringing
 * phone state must then answer the call exactly once and finish the activity.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebCallbackActivityTest.AnsweringTelecomManager.class)
public class WebCallbackActivityTest {

	/** The telecom service, counting the ringing calls it was asked to answer. */
	@Implements(TelecomManager.class)
	public static class AnsweringTelecomManager extends ShadowTelecomManager {
		/**
		 * Static, so it keeps counting across tests in the same JVM; the test compares against the
		 * value it read first, not against zero.
		 */
		static int sAnswered;

		@Implementation
		@Override
		protected void acceptRingingCall() {
			// Only counts; no call is really answered.
			sAnswered++;
		}
	}

	@Test
	public void waitingDialogShowsAndTheRingingCallbackIsAnswered() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
		Xml.parse("<provisioning><accounts><account><id>acc1</id><username>100</username><host>127.0.0.1</host></account>"
				+ "</accounts></provisioning>").save(app.getProvisioningFile());
		Application.start();

		WebCallbackActivity activity = Robolectric.buildActivity(WebCallbackActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// startsWith lets the rest of the message vary.
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Waiting for the callback…"));

		// Read before the phone rings, so that only the answer caused by this ring is counted.
		int answered = AnsweringTelecomManager.sAnswered;
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+420700100200");
		// Runs the main-thread work queued by the call state change, where the answer happens.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(answered + 1, AnsweringTelecomManager.sAnswered);
		assertTrue(activity.isFinishing());
	}
}
