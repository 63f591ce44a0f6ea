/*
 * Before each test the app is provisioned with code 1234, the wizard marked done, and the app
 * started. open sends a VIEW intent through a manifest alias to UrlCommandActivity and returns the
 * next activity it started; the tests then build that activity themselves to follow the chain:
 * home on a tab, reprovisioning with the same code, reset then login for another code. The rule
 * serves the provisioning files those steps download.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.app.CloudSoftphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.wizard.WelcomeWizardActivity;

/** Links to a tab, to another command, and a provisioning link with another code. */
@RunWith(RobolectricTestRunner.class)
public class UrlCommandActivityTest {
	/**
	 * The server serves code.xml files from the rule's folder, so reprovisioning and the new
	 * code's login can download.
	 */
	@Rule public final TestProvisioning server = new TestProvisioning();

	@Before
	public void startProvisioned() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
		// Starting after the provisioning file is written brings account acc1 up before any link
		// is opened.
		Application.start();
	}

	/** Opens the link through the alias and returns the intent of the activity it started, if any. */
	private static Intent open(String alias, String link) {
		// The alias only sets the component name the activity sees; the class built is always
		// UrlCommandActivity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), alias));
		UrlCommandActivity activity = Robolectric.buildActivity(UrlCommandActivity.class, intent).setup().get();
		// Null when the activity started nothing; the last test relies on this.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void tabLinkOpensHomeOnThatTab() {
		// The link's host names the tab; the intent that open returns is built into HomeActivity
		// to check the tab it shows.
		Intent home = open(CloudSoftphoneApplication.ALIAS_URL_COMMAND, "csc://history");

		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		assertEquals(Tab.HISTORY, activity.getTab());
	}

	@Test
	public void otherCommandGoesToTheContext() throws Exception {
		// Same code 1234 but a new title, so a title of Office 2 later proves the new XML was
		// applied.
		server.serve("1234", TestProvisioning.xml("Office 2"));

		open(CloudSoftphoneApplication.ALIAS_URL_COMMAND, "csc://reprovision");
		// Reprovisioning downloads off the main thread; the toast marks its end, for at most 10 s.
		TestProvisioning.idleUntil(() -> ShadowToast.getLatestToast() != null);

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reprovisioning_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Office 2", Instance.Registration.getAccount("acc1").getString("title"));
	}

	@Test
	public void provisioningLinkWithOtherCodeResetsAndReprovisions() throws Exception {
		server.serve("5678", TestProvisioning.xml("Home office"));
		// Set true so the false check below shows the reset cleared it.
		CloudphoneContext.instance().eulaAgreed.set(true);

		// Code 5678 differs from the saved 1234, so the link is expected to lead to ResetActivity.
		Intent reset = open(CloudSoftphoneApplication.ALIAS_PROVISIONING, "cloudsoftphone://5678");
		assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());
		ResetActivity resetActivity = Robolectric.buildActivity(ResetActivity.class, reset).setup().get();
		// Running the reset's setup removes the saved provisioning file.
		assertFalse(CloudphoneApplication.instance().getProvisioningFile().exists());

		Intent loginIntent = shadowOf(resetActivity).getNextStartedActivity();
		// The login is built from the reset's intent and is expected to download 5678 without any
		// code being typed.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		TestProvisioning.idleUntil(() -> !login.isDownloadingProvisioning());

		assertEquals("5678", CloudphoneContext.instance().provCode.get());
		assertFalse(CloudphoneContext.instance().eulaAgreed.get());
		assertEquals("Home office", Instance.Registration.getAccount("acc1").getString("title"));
		assertEquals(WelcomeWizardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** A link with a leading plus and an encoded percent sign in its values crashed the link handler. */
	@Test
	public void linkWithPlusAndEncodedPercentDoesNotCrash() {
		// Null means no activity was started, and the test passes only if handling the link throws
		// nothing.
		assertNull(open(CloudSoftphoneApplication.ALIAS_URL_COMMAND, "csc://dial?number=+420123456&note=100%25"));
	}
}
