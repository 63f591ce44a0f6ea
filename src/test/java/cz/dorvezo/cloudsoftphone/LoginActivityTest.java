/*
 * The TestProvisioning rule puts a provisioning server on the port of the app's provisioning URL,
 * serving files the tests write per code. launch resolves the launcher intent, checks that it
 * lands on ALIAS_LOGIN and builds LoginActivity with it; logIn types a code, clicks the button and
 * polls until the download ends. The tests cover an unprovisioned start, a known code, blank and
 * unknown codes, and a start with provisioning already saved.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.wizard.WelcomeWizardActivity;

/** The launcher's login, logging in with a code, a provisioned start. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * JUnit creates the folder and starts the server before each test and closes both afterwards;
	 * serve writes files into that folder.
	 */
	@Rule public final TestProvisioning server = new TestProvisioning();

	private static LoginActivity launch() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		// The component carries the alias name rather than the LoginActivity class, so the
		// activity receives the intent the launcher would send.
		intent.setComponent(new ComponentName(app, info.activityInfo.name));
		// Fails if the manifest's launcher resolves to anything other than the login alias.
		assertEquals(CloudphoneApplication.ALIAS_LOGIN, info.activityInfo.name);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static String message(LoginActivity login) {
		return ((TextView) login.findViewById(R.id.login_message)).getText().toString();
	}

	private static void logIn(LoginActivity login, String code) throws InterruptedException {
		((EditText) login.findViewById(R.id.login_code)).setText(code);
		login.findViewById(R.id.login_button).performClick();
		// If no download starts, as with a blank code, idleUntil returns at once because the
		// condition already holds.
		TestProvisioning.idleUntil(() -> !login.isDownloadingProvisioning());
	}

	@Test
	public void unprovisionedStartShowsLogin() {
		LoginActivity login = launch();
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.login_code).isShown());
	}

	@Test
	public void loginWithKnownCodeStartsAppAndOpensWizard() throws Exception {
		// The file must be served before the click, since the download reads code.xml when it
		// runs.
		server.serve("1234", TestProvisioning.xml("Office"));
		LoginActivity login = launch();

		logIn(login, "1234");

		assertTrue(CloudphoneApplication.instance().getProvisioningFile().exists());
		assertTrue(Application.isRunning());
		assertEquals("1234", CloudphoneContext.instance().provCode.get());
		assertEquals("Office", Instance.Registration.getAccount("acc1").getString("title"));
		// The wizard comes next because this test never marks the wizard done.
		assertEquals(WelcomeWizardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void emptyAndUnknownCodesShowTheirMessagesAndStay() throws Exception {
		LoginActivity login = launch();

		// A code of one space is expected to count as empty.
		logIn(login, " ");
		assertEquals(login.getString(R.string.login_code_empty), message(login));

		// No 9999.xml is served, so the code is unknown and no provisioning file may be saved.
		logIn(login, "9999");
		assertEquals(login.getString(R.string.login_code_unknown), message(login));
		assertFalse(CloudphoneApplication.instance().getProvisioningFile().exists());
		assertFalse(login.isFinishing());
	}

	@Test
	public void provisionedStartGoesStraightHomeAndRegisters() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);

		LoginActivity login = launch();
		// Waits, at most 10 s, until account acc1 reports Registered; the redirect home is checked
		// only afterwards.
		TestProvisioning.idleUntil(() -> Instance.Registration.getRegistrationState("acc1") == RegistrationState.Registered);

		assertTrue(login.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
