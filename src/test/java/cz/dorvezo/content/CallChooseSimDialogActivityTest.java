/*
 * Registers two enabled SIM phone accounts in the shadowed telecom service and sets the first as
 * the default for tel. A GSM dial is then expected to open the SIM chooser even so. Picking the
 * second entry must place the call through that SIM and finish the chooser.
 */
package cz.dorvezo.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.util.GsmCallUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class CallChooseSimDialogActivityTest {

	@Test
	public void gsmCallWithTwoSimsAsksWhichOneAndCallsThroughIt() {
		Application app = RuntimeEnvironment.getApplication();
		// READ_PHONE_STATE lets the app list phone accounts and CALL_PHONE lets it place a call
		// through the telecom service.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
		TelecomManager telecom = app.getSystemService(TelecomManager.class);
		ShadowTelecomManager shadow = shadowOf(telecom);
		PhoneAccountHandle sim1 = sim(telecom, "sim1", "Work SIM");
		PhoneAccountHandle sim2 = sim(telecom, "sim2", "Home SIM");
		// sim1 is the default, yet the dial below is expected to open the chooser rather than call
		// through it.
		shadow.setDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL, sim1);

		GsmCallUtil.dialGsm("+420700100200");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		CallChooseSimDialogActivity activity = Robolectric.buildActivity(CallChooseSimDialogActivity.class, chooser).setup().get();

		ListView sims = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Entries follow registration order, so row 1 is the second SIM registered.
		assertEquals("Home SIM", sims.getAdapter().getItem(1).toString());
		sims.performItemClick(sims.getAdapter().getView(1, null, sims), 1, 1);

		// The shadow records each placed call; the address is a tel URI and the extras carry the
		// chosen account, sim2 rather than the default sim1.
		ShadowTelecomManager.OutgoingCallRecord call = shadow.getLastOutgoingCall();
		assertEquals(Uri.fromParts("tel", "+420700100200", null), call.address);
		assertEquals(sim2, call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
		assertTrue(activity.isFinishing());
	}

	/**
	 * The two capabilities mark the account as a SIM that can place calls, and enabling it in the
	 * shadow lets it count as usable.
	 */
	private static PhoneAccountHandle sim(TelecomManager telecom, String id, String label) {
		PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "com.android.phone.TelephonyConnectionService"), id);
		telecom.registerPhoneAccount(PhoneAccount.builder(handle, label)
				.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).build());
		shadowOf(telecom).enablePhoneAccount(handle, true);
		return handle;
	}
}
