/*
 * Each test starts from the provisioned app set up by the @Before hook. A boot broadcast is sent
 * through the application, and the main looper is idled so that the receiver runs. Whether
 * Application.isRunning() holds afterwards depends on the REBOOT_START flag in the receiver's own
 * shared preferences. A separate test checks the other side: provisioning with rebootStart set
 * writes that flag once the app starts.
 */
package cz.dorvezo.softphone.content.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.app.Application;

/** The boot broadcast starts the provisioned app only when start at boot is set. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
	@Before
	public void provisioned() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
	}

	private static void boot() {
		// sendBroadcast only queues the intent; idle() delivers it to the receiver before the
		// caller checks the app state.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsTheAppWhenStartAtBootIsSet() {
		// What SoftphoneApplication stores when the rebootStart setting changes
		RuntimeEnvironment.getApplication().getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
				.edit().putBoolean(BootReceiver.REBOOT_START, true).commit();

		boot();

		assertTrue(Application.isRunning());
	}

	@Test
	public void provisionedStartAtBootIsStoredForTheBootReceiver() throws Exception {
		// Provisions again, now with rebootStart set to "1", replacing the setup written by the
		// @Before hook.
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office", "rebootStart", "1"), true);
		Application.start();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(BootReceiver.REBOOT_START, false));
	}

	@Test
	public void bootLeavesTheAppAloneOtherwise() {
		// Nothing was written to the preferences here, so the boot broadcast must not start the
		// app.
		boot();

		assertFalse(Application.isRunning());
	}
}
