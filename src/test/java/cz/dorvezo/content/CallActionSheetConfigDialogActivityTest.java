/*
 * Dials a number with the long-press action set on a provisioned account and expects the options
 * sheet to open. Picking its first entry must place a voice call to that number and finish the
 * sheet. After each test, every remaining call is closed.
 */
package cz.dorvezo.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallActionSheetConfigDialogActivityTest {

	@After
	public void close() {
		// Closes calls left by a test so that none carries into the next one.
		for (CallEvent call : CallUtil.getAllCalls()) Instance.Calls.close(call);
	}

	@Test
	public void theDialOptionsDialTheNumberWithThePickedAction() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		// Saved before Application.start so the start finds one account to call through.
		Xml.parse("<provisioning><accounts><account><id>acc1</id><username>100</username><host>127.0.0.1</host></account>"
				+ "</accounts></provisioning>").save(app.getProvisioningFile());
		Application.start();
		// Runs the work the start posted to the main looper before the home screen opens.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(HomeActivity.class).setup();

		// a long press dials with the options
		Utils.performCallAction("500", DialActionSet.dialActionSetForLongPress(), "test", null);
		// The long-press set is expected to open the sheet instead of dialing at once.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActionSheetConfigDialogActivity.class.getName(), intent.getComponent().getClassName());
		CallActionSheetConfigDialogActivity sheet = Robolectric.buildActivity(CallActionSheetConfigDialogActivity.class, intent).setup().get();
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Voice call", options.getAdapter().getItem(0));
		// Taps entry 0 through the adapter's own view; idling lets the posted dial run before the
		// asserts.
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		// The controlled call's remote user holds the dialed number as its transport URI.
		assertEquals("500", GuiCallHandler.getInstance().getControlledCall().getRemoteUser().getTransportUri());
		assertTrue(sheet.isFinishing());
	}
}
