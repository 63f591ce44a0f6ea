/*
 * Checks the chooser shown for an outgoing CALL intent when another call app answers the app's own
 * call action. Picking the other app starts a CALL intent for the same number in that package and
 * leaves only the next dialled call to it: the receiver's dial action reads null once, then
 * VOICE_CALL again. Picking the app itself resolves to HomeActivity, which places the call on the
 * engine with the number as dialled.
 */
package cz.dorvezo.softphone.call.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallDialogTest {
	/**
	 * Package of the fake call app; its visible label is set on the ResolveInfo below.
	 */
	private static final String OTHER_APP = "com.example.otherphone";

	@Test
	public void chosenCallAppGetsTheNumberAndTheNextDialledCallIsLeftToIt() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = OTHER_APP;
		other.activityInfo.name = OTHER_APP + ".CallActivity";
		other.activityInfo.applicationInfo = new ApplicationInfo();
		other.activityInfo.applicationInfo.packageName = OTHER_APP;
		other.activityInfo.applicationInfo.nonLocalizedLabel = "Other phone";
		// Robolectric's package manager returns this entry for the app's own call action, so the
		// chooser lists it next to the app itself, two apps in all.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("cz.dorvezo.softphone.ACTION_CALL"), other);

		Xml.parse(TestProvisioning.xml("Work")).save(((CloudphoneApplication) app).getProvisioningFile());
		cz.dorvezo.app.Application.start();
		// The receiver is enabled with VOICE_CALL only after provisioning and start, so the check
		// below starts from that dial action.
		OutgoingCallReceiver.setStatus("enabled", DialAction.VOICE_CALL);

		Uri number = Uri.parse("tel:+420700100200");
		Intent call = pick(OTHER_APP, number);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(number, call.getData());
		assertEquals(OTHER_APP, call.getPackage());
		// The first read gives null and the second VOICE_CALL again: choosing the other app
		// suspends the dial action for a single call.
		assertNull(OutgoingCallReceiver.getApplicableDialAction());
		assertEquals(DialAction.VOICE_CALL, OutgoingCallReceiver.getApplicableDialAction());

		// the app itself: its CALL in its own package reaches home, which dials the number
		Intent own = pick(app.getPackageName(), number);
		// MATCH_DEFAULT_ONLY resolves the intent as startActivity would, which must land on
		// HomeActivity.
		ResolveInfo home = app.getPackageManager().resolveActivity(own, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(HomeActivity.class.getName(), home.activityInfo.name);
		Robolectric.buildActivity(HomeActivity.class, own).setup();
		// The controlled call's transport URI keeps the leading + and all digits of the tel:
		// number.
		assertEquals("+420700100200", GuiCallHandler.getInstance().getControlledCall().getRemoteUser().getTransportUri());
	}

	/** Opens the chooser for the number, picks the package's app and gives the intent it started. */
	private static Intent pick(String packageName, Uri number) throws InterruptedException {
		OutgoingCallDialog dialog = Robolectric.buildActivity(OutgoingCallDialog.class, new Intent(Intent.ACTION_CALL, number)).setup().get();
		ListView apps = dialog.findViewById(R.id.appList);
		// The adapter fills asynchronously, so the looper runs until both apps are listed.
		TestProvisioning.idleUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 2);
		int position = 0;
		while (!packageName.equals(((ApplicationInfo) apps.getAdapter().getItem(position)).packageName)) position++;
		apps.performItemClick(apps.getAdapter().getView(position, null, apps), position, position);
		// Gives the next activity start the application recorded, or null when none was recorded.
		return shadowOf(dialog.getApplication()).getNextStartedActivity();
	}
}
