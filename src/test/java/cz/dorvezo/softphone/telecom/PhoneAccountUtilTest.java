package cz.dorvezo.softphone.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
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
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		Xml.parse("<provisioning><accounts><account><id>acc1</id><username>100</username><host>127.0.0.1</host></account>"
				+ "</accounts></provisioning>").save(app.getProvisioningFile());
		Application.start();
		ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
		SoftphoneGuiContext settings = SoftphoneGuiContext.instance();
		assertEquals(0, telecom.getAllPhoneAccountsCount());

		// managed: a system-managed account, in charge once the user enables it
		settings.callIntegrationMode.set("managed");
		PhoneAccount account = telecom.getAllPhoneAccounts().get(0);
		assertEquals(ConnectionService.class.getName(), account.getAccountHandle().getComponentName().getClassName());
		assertFalse(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
		assertFalse(AndroidUtil.isCallIntegrationEnabled());
		telecom.enablePhoneAccount(account.getAccountHandle(), true);
		assertTrue(AndroidUtil.isSystemManagedCallIntegrationEnabled());

		// best effort: the managed account goes, a self-managed one comes
		settings.callIntegrationMode.set("bestEffort");
		assertEquals(1, telecom.getAllPhoneAccountsCount());
		assertTrue(telecom.getAllPhoneAccounts().get(0).hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
		assertTrue(AndroidUtil.isSelfManagedCallIntegrationEnabled());

		// the app's own call screens only: no account
		settings.callIntegrationMode.set("selfManaged");
		assertEquals(0, telecom.getAllPhoneAccountsCount());
		assertFalse(AndroidUtil.isCallIntegrationEnabled());
	}
}
