/*
 * Goes through the welcome wizard of a newly provisioned app. It is launched from the launcher
 * intent through LoginActivity, then driven step by step: EULA, permission requests answered as
 * the user would, the clarification dialog after a denial, the battery, OEM and full-screen steps,
 * and the final hand-off to home. The helpers share one ActivityController in mController, set by
 * start, so later calls can pause, resume or recreate that same wizard. step idles the main looper
 * before it reads the current fragment, because fragment changes are committed through the looper.
 */
package cz.dorvezo.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.wizard.CloudEulaFragment;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.wizard.fragment.ContactsPermissionFragment;
import cz.dorvezo.wizard.fragment.IgnoreBatteryOptimizationFragment;
import cz.dorvezo.wizard.fragment.MicrophonePermissionFragment;
import cz.dorvezo.wizard.fragment.OEMFragment;
import cz.dorvezo.wizard.fragment.PhonePermissionFragment;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The welcome wizard of a newly provisioned app, from the launcher to home. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardActivityTest {
	/**
	 * Every permission the wizard may ask for; granting them all up front removes the permission
	 * steps.
	 */
	private static final String[] ALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Set by start and used by answerPermissions and by recreation, so start must run first.
	 */
	private ActivityController<WelcomeWizardActivity> mController;

	/** Provisions the app and starts it from the launcher: the login goes on to the wizard, which is returned. */
	private WelcomeWizardActivity start(String provisioning) throws Exception {
		// Provisions with code "1234" and the given XML.
		TestProvisioning.provisioned("1234", provisioning, false);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
		// The launcher activity is resolved through the package manager, and the intent is then
		// given that component, so LoginActivity sees a real launcher intent.
		ResolveInfo info = mApp.getPackageManager().resolveActivity(launcher, 0);
		launcher.setComponent(new ComponentName(mApp, info.activityInfo.name));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		Intent wizard = shadowOf(login).getNextStartedActivity();
		// A fresh provisioning must send the login to the wizard.
		assertEquals(WelcomeWizardActivity.class.getName(), wizard.getComponent().getClassName());
		// setup takes the wizard through create, start and resume, as a real launch would.
		mController = Robolectric.buildActivity(WelcomeWizardActivity.class, wizard).setup();
		return mController.get();
	}

	private static WizardFragment step(WelcomeWizardActivity wizard) {
		// Pending fragment transactions are committed only when the looper runs, so idling comes
		// first.
		shadowOf(Looper.getMainLooper()).idle();
		return (WizardFragment) wizard.getSupportFragmentManager().findFragmentByTag("current_ww_fragment");
	}

	private static void next(WelcomeWizardActivity wizard) {
		wizard.findViewById(R.id.next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the wizard's last permission request as the user would, and returns to the wizard. */
	private void answerPermissions(WelcomeWizardActivity wizard, boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
		// The result array has one entry per requested permission, all granted or all denied.
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		// Granted permissions are also granted in the shadow, so later permission checks agree
		// with the answer.
		if (grant) shadowOf(mApp).grantPermissions(request.requestedPermissions);
		wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		// The system dialog pauses the wizard, so pause and resume let any check made on resume
		// run again.
		mController.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eulaLoadsItsUrlWithParametersAndAgreeingMovesOn() throws Exception {
		// %provCode% and %username% are filled in from provisioning; the ampersand is escaped
		// because the value sits in XML.
		WelcomeWizardActivity wizard = start(TestProvisioning.xml("Office", "eulaUrl", "http://127.0.0.1/eula?code=%provCode%&amp;user=%username%"));

		WizardFragment eula = step(wizard);
		assertTrue(eula instanceof CloudEulaFragment);
		WebView web = eula.getView().findViewById(cz.dorvezo.cloudsoftphone.common.R.id.eula_web_web);
		// The code 1234 and the user alice replace the placeholders, and the ampersand comes out
		// unescaped.
		assertEquals("http://127.0.0.1/eula?code=1234&user=alice", shadowOf(web).getLastLoadedUrl());
		// the account waits for the EULA
		assertEquals(RegistrationState.None, Instance.Registration.getRegistrationState("acc1"));

		next(wizard);
		// Next counts as agreeing, and the account registers right after.
		assertTrue(GuiContext.instance().eulaAgreed.get());
		assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("acc1"));
		assertTrue(step(wizard) instanceof MicrophonePermissionFragment);
	}

	@Test
	public void withoutEulaUrlTheEulaIsSkippedAndAgreed() throws Exception {
		// No eulaUrl is given, so there is no EULA page to show.
		WelcomeWizardActivity wizard = start(TestProvisioning.xml("Office"));

		assertTrue(step(wizard) instanceof MicrophonePermissionFragment);
		// The EULA is recorded as agreed even though it was never shown.
		assertTrue(GuiContext.instance().eulaAgreed.get());
	}

	@Test
	public void grantingMovesOnAndDenyingAsksWhetherToContinue() throws Exception {
		WelcomeWizardActivity wizard = start(TestProvisioning.xml("Office"));

		// The first Next asks for the microphone; granting it moves on to the phone step.
		next(wizard);
		answerPermissions(wizard, true);
		assertTrue(step(wizard) instanceof PhonePermissionFragment);

		// With a rationale to show, the denial is not permanent, so the dialog offers to ask
		// again.
		shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
		next(wizard);
		answerPermissions(wizard, false);
		ClarificationDialog dialog = wizard.getClarificationDialog();
		assertNotNull(dialog);

		dialog.getView().findViewById(R.id.right).performClick(); // Retry: stays, Next asks again
		assertTrue(step(wizard) instanceof PhonePermissionFragment);
		next(wizard);
		answerPermissions(wizard, false);

		wizard.getClarificationDialog().getView().findViewById(R.id.left).performClick(); // Continue
		assertTrue(step(wizard) instanceof ContactsPermissionFragment);
	}

	@Test
	public void permanentlyDeniedPermissionOffersTheSettings() throws Exception {
		// No rationale is set here, so the denied microphone permission counts as permanently
		// denied.
		WelcomeWizardActivity wizard = start(TestProvisioning.xml("Office"));

		next(wizard);
		answerPermissions(wizard, false);
		// In this case the right button leads to the app's details page in the system settings
		// instead of asking again.
		wizard.getClarificationDialog().getView().findViewById(R.id.right).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
		// The dialog is dismissed once the settings are opened.
		assertNull(wizard.getClarificationDialog());
	}

	/** Turning the device while the dialog after a denied permission shows, then tapping Continue, crashed the wizard. */
	@Test
	public void clarificationDialogStillAnswersAfterTheWizardIsRecreated() throws Exception {
		WelcomeWizardActivity wizard = start(TestProvisioning.xml("Office"));

		next(wizard);
		answerPermissions(wizard, false);
		// Recreate stands in for turning the device: the activity is destroyed and built again, so
		// wizard is replaced by the new instance.
		wizard = mController.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The dialog found through the new wizard still answers, and Continue moves past the
		// microphone step.
		wizard.getClarificationDialog().getView().findViewById(R.id.left).performClick(); // Continue
		assertTrue(step(wizard) instanceof PhonePermissionFragment);
	}

	@Test
	public void batteryOemAndFullScreenStepsShowWhenTheirConditionsHold() throws Exception {
		shadowOf(mApp).grantPermissions(ALL_PERMISSIONS);
		// A settings activity that resolves the intent to ignore battery optimisation, so that
		// step has somewhere to send the user.
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "com.android.settings.BatteryOptimization";
		settings.activityInfo.applicationInfo = new ApplicationInfo();
		settings.activityInfo.applicationInfo.packageName = "com.android.settings";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
				BatteryOptimizationUtil.getIgnoreBatteryOptimizationIntent(), settings);
		// Build.MANUFACTURER is a static final field, so it is set by reflection; together with
		// the MIUI property it meets the OEM step's condition.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
		ShadowSystemProperties.override("ro.miui.ui.version.code", "12");
		// Provisioning that sets incomingCallsMode to keepAwake; the test expects the full-screen
		// calls step to show last.
		WelcomeWizardActivity wizard = start(TestProvisioning.xml("Office", "incomingCallsMode", "keepAwake"));

		assertTrue(step(wizard) instanceof IgnoreBatteryOptimizationFragment);
		// Ends each step as a finished step would, without the user going through its screen.
		wizard.onFragmentFlowFinished(step(wizard));
		assertTrue(step(wizard) instanceof OEMFragment);
		wizard.onFragmentFlowFinished(step(wizard));
		assertTrue(step(wizard) instanceof FullScreenCallsFragment);
	}

	@Test
	public void finishingMarksTheWizardDoneAndOpensHomeFromNowOn() throws Exception {
		// With all permissions and the overlay permission held, none of the permission steps
		// applies.
		shadowOf(mApp).grantPermissions(ALL_PERMISSIONS);
		ShadowSettings.setCanDrawOverlays(true);
		WelcomeWizardActivity wizard = start(TestProvisioning.xml("Office"));

		// No step's condition holds: the wizard is done at once.
		assertTrue(wizard.isFinishing());
		// Home is opened through its activity alias, not by its class.
		assertEquals("cz.dorvezo.HomeAlias", shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		// The done file's content starts with the wizard version, which the later launch then
		// reads.
		String done = new String(Files.readAllBytes(WelcomeWizardActivity.getWizardDoneFile().toPath()), StandardCharsets.UTF_8);
		assertTrue(done.startsWith(WelcomeWizardActivity.WIZARD_DONE_VERSION));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// From now on the launcher sends the login straight to HomeActivity.
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// With every permission held, checkPermissions returns false.
		assertFalse(WelcomeWizardActivity.checkPermissions());
	}
}
