/*
 * Checks how the callIntegrationMode setting drives the phone accounts the app registers with the
 * system telecom service, using Robolectric's telecom shadow. It also checks that an incoming call
 * on an enabled system-managed account goes through the app's ConnectionService. Each test saves
 * provisioning to the app's provisioning file before Application.start(), so the app starts with
 * an account. Mode changes take effect as soon as the setting is set, because each count is
 * checked straight after set with no restart.
 */
package cz.dorvezo.softphone.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneAccountUtilTest {

	@Test
	public void phoneAccountsFollowTheCallIntegrationMode() {
		// Under this runner the test application is a CloudphoneApplication, which knows where the
		// provisioning file lives.
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		// The file must be saved before start; otherwise the app starts with no account to
		// register.
		Xml.parse("<provisioning><accounts><account><id>acc1</id><username>100</username><host>127.0.0.1</host></account>"
				+ "</accounts></provisioning>").save(app.getProvisioningFile());
		Application.start();
		ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
		SoftphoneGuiContext settings = SoftphoneGuiContext.instance();
		// Before any mode is set, the telecom service holds no account of the app.
		assertEquals(0, telecom.getAllPhoneAccountsCount());

		// managed: a system-managed account, which goes again with the mode though the user never enabled it
		settings.callIntegrationMode.set("managed");
		// Setting the mode alone registers the account; the test makes no other call.
		assertEquals(1, telecom.getAllPhoneAccountsCount());
		settings.callIntegrationMode.set("selfManaged");
		assertEquals(0, telecom.getAllPhoneAccountsCount());

		// managed again: in charge once the user enables the account
		settings.callIntegrationMode.set("managed");
		PhoneAccount account = telecom.getAllPhoneAccounts().get(0);
		// The handle names the app's own ConnectionService, so the system turns to it for
		// connections.
		assertEquals(ConnectionService.class.getName(), account.getAccountHandle().getComponentName().getClassName());
		assertFalse(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
		// A registered managed account that the user has not enabled does not count as call
		// integration.
		assertFalse(AndroidUtil.isCallIntegrationEnabled());
		// The shadow enables the account as a user would in the system settings.
		telecom.enablePhoneAccount(account.getAccountHandle(), true);
		assertTrue(AndroidUtil.isSystemManagedCallIntegrationEnabled());

		// best effort: the managed account goes, a self-managed one comes
		settings.callIntegrationMode.set("bestEffort");
		// Still exactly one account: the managed one was removed and a self-managed one was added.
		assertEquals(1, telecom.getAllPhoneAccountsCount());
		assertTrue(telecom.getAllPhoneAccounts().get(0).hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
		assertTrue(AndroidUtil.isSelfManagedCallIntegrationEnabled());

		// the app's own call screens only: no account
		settings.callIntegrationMode.set("selfManaged");
		assertEquals(0, telecom.getAllPhoneAccountsCount());
		assertFalse(AndroidUtil.isCallIntegrationEnabled());
	}

	@Test
	public void withManagedIntegrationAnIncomingCallRingsThroughTheSystem() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Provisioning that sets managed mode from the start, so the account exists as soon as the
		// app starts.
		Xml.parse(TestProvisioning.xml("Work", "callIntegrationMode", "managed")).save(app.getProvisioningFile());
		Application.start();
		ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
		// The only account is enabled, as otherwise the managed route would not be in charge.
		telecom.enablePhoneAccount(telecom.getAllPhoneAccounts().get(0).getAccountHandle(), true);

		// the system shows the call (not the app's call screen) and asks the app's service for its connection
		CallEvent call = Instance.Remote.call(null, "sam@127.0.0.1", false);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Allowing the call in the shadow makes the system ask the app's service for a connection,
		// which starts out ringing.
		Connection connection = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
		assertEquals(Connection.STATE_RINGING, connection.getState());
		assertEquals("sam@127.0.0.1", connection.getAddress().getSchemeSpecificPart());
		// Answering on the system side reaches the library, which marks the call Established.
		connection.onAnswer();
		assertEquals(Call.State.Established, Instance.Calls.getState(call));
		assertEquals(Connection.STATE_ACTIVE, connection.getState());
		// Hanging up on the system side terminates the library's call.
		connection.onDisconnect();
		assertEquals(Call.State.Terminated, Instance.Calls.getState(call));

		CallEvent rejected = Instance.Remote.call(null, "sam@127.0.0.1", false);
		// getLastIncomingCall picks this second call; rejecting it in the system ends it as
		// REJECTED.
		telecom.allowIncomingCall(telecom.getLastIncomingCall()).onReject();
		assertEquals(CallEvent.Result.REJECTED, rejected.getResult());
	}
}
