/*
 * Drives the settings screen as a user would. Before each test, a provisioning is saved and the
 * application started; each test then opens settings from home's menu and finds items by their
 * titles in the view tree. It checks what the context keys hold after the activity pauses or
 * closes, and what a reopened screen shows. The helpers climb from a title to its column or a
 * switch's row, tap a dialog's list and reach a sortable list's adapter. Idling the main looper
 * after taps lets posted work run before the asserts. openSettings and text are package-visible so
 * the rewriting editor's tests reuse them.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.fragment.BackupActionFragment;
import cz.dorvezo.forms.widget.WrapTextInput;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
	private CloudphoneApplication mApp;

	@Before
	public void start() {
		mApp = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		Xml.parse(TestProvisioning.xml("Alice")).save(mApp.getProvisioningFile());
		Application.start();
	}

	private ActivityController<PreferencesActivity> open(Intent intent) {
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
	}

	private ActivityController<PreferencesActivity> openSettings() {
		return openSettings(mApp);
	}

	/** The settings, opened by home's menu entry. */
	static ActivityController<PreferencesActivity> openSettings(CloudphoneApplication app) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_home_settings));
		return Robolectric.buildActivity(PreferencesActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	/** The text view that shows the text, in the activity's views. */
	static TextView text(Activity activity, String text) {
		// The search starts at the decor view, so dialogs in other windows are not searched; a
		// missing text fails with the text as the message.
		TextView view = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text, view);
		return view;
	}

	private static TextView find(View view, String text) {
		// Depth first, the first match in child order wins. WrapTextInput is skipped so that an
		// input holding the same text as a title is not taken for it.
		if (view instanceof TextView && !(view instanceof WrapTextInput) && text.contentEquals(((TextView) view).getText())) return (TextView) view;
		if (!(view instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The widget's view: a switch's row, or the column of the other widgets. */
	private static View widget(Activity activity, String title, boolean row) {
		// The title's parent is the widget's column; a switch's row is one level up and holds the
		// switch at child 1, as the first test reads it.
		View column = (View) text(activity, title).getParent();
		return row ? (View) column.getParent() : column;
	}

	private static boolean shown(Activity activity, String title) {
		// Both row and column must be visible, since an item can be hidden at either level; the
		// rest of the ancestor chain is not checked.
		return widget(activity, title, true).getVisibility() == View.VISIBLE && widget(activity, title, false).getVisibility() == View.VISIBLE;
	}

	private static void choose(int which) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Taps the row through the adapter's own view, then idles so the dialog's handler finishes
		// before the caller asserts.
		list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DraggableAdapter list(Activity activity, String title) {
		ViewGroup column = (ViewGroup) widget(activity, title, false);
		// A sortable list is the column's last child; its adapter takes the drag calls.
		return (DraggableAdapter) ((RecyclerView) column.getChildAt(column.getChildCount() - 1)).getAdapter();
	}

	@Test
	public void switchSelectAndTextAreStoredAndReadBack() {
		// Read first so the test holds whichever way the switch starts.
		boolean push = GuiContext.instance().pushNotificationsEnabled.get();
		ActivityController<PreferencesActivity> controller = openSettings();
		PreferencesActivity activity = controller.get();
		widget(activity, "Push notifications", true).performClick();
		widget(activity, "Incoming calls", false).performClick();
		// Option 1 is expected to store keepAwake, which the reopened screen shows as "Keep
		// running in the background".
		choose(1);
		((TextView) ((ViewGroup) widget(activity, "Forward calls to", false)).getChildAt(1)).setText("+420700100200");
		// Closing the activity must have stored all three values, as the asserts right after
		// expect.
		controller.pause().stop().destroy();

		assertEquals(!push, GuiContext.instance().pushNotificationsEnabled.get());
		assertEquals("keepAwake", GuiContext.instance().incomingCallsMode.get());
		assertEquals("+420700100200", GuiContext.instance().forwardingNumber.get());

		activity = openSettings().get();
		assertEquals("Keep running in the background", ((TextView) ((ViewGroup) widget(activity, "Incoming calls", false)).getChildAt(1)).getText().toString());
		assertEquals("+420700100200", ((TextView) ((ViewGroup) widget(activity, "Forward calls to", false)).getChildAt(1)).getText().toString());
		// Child 1 of a switch's row is the switch itself.
		assertEquals(!push, ((SwitchCompat) ((ViewGroup) widget(activity, "Push notifications", true)).getChildAt(1)).isChecked());
	}

	@Test
	public void conditionsHideAndShowItems() {
		PreferencesActivity activity = openSettings().get();
		assertTrue(shown(activity, "Incoming calls"));              // version 1 is within min 1
		assertTrue(shown(activity, "Debug web pages"));             // the theme's app_name is the stock one
		assertFalse(shown(activity, "Check the device's integrity")); // not a business app
		assertFalse(shown(activity, "Tasker support"));             // no NFC
		assertFalse(shown(activity, "Record all calls"));           // no microphone permission yet

		shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Tells the activity of the grant as a permission result; 0 is the platform's
		// PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(0x7e, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
		assertTrue(shown(activity, "Record all calls"));
	}

	@Test
	public void validatorRefusesAChangedBadValueWithItsMessage() {
		GuiContext.instance().eulaAgreed.set(true);
		ActivityController<PreferencesActivity> controller = openSettings();
		PreferencesActivity activity = controller.get();
		// Turns the stored true value off, which the validator refuses.
		widget(activity, "License agreement accepted", true).performClick();
		activity.onBackPressed();
		// Back is refused while the changed value is bad; the activity stays open and shows the
		// message as a toast.
		assertFalse(activity.isFinishing());
		assertEquals("The license agreement can't be declined here", ShadowToast.getTextOfLatestToast());
		// A pause does not store the refused value.
		controller.pause();
		assertTrue(GuiContext.instance().eulaAgreed.get());

		// Back at the stored value, the validator has no change to refuse, so back finishes the
		// activity.
		widget(activity, "License agreement accepted", true).performClick();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void contactSourcesAreOrderedEnabledAndOpenTheirForm() {
		ActivityController<PreferencesActivity> controller = openSettings();
		PreferencesActivity activity = controller.get();
		DraggableAdapter sources = list(activity, "Contact sources");
		// Shown: address book; hidden: the provider's contacts. Drag those to the top.
		assertTrue(sources.onItemMove(3, 1));
		// The drop commits the moves; the pause then stores them.
		sources.onItemDrop();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();
		assertEquals("mockup,addressBook", GuiContext.instance().contactSources.get());

		RecyclerView view = (RecyclerView) ((ViewGroup) widget(activity, "Contact sources", false)).getChildAt(1);
		// Without a measure and layout pass the RecyclerView creates no view holders, and
		// findViewHolderForAdapterPosition would return null.
		view.measure(0, 0);
		view.layout(0, 0, 1000, 2000);
		// After the move, row 2 is addressBook; its secondary action opens that source's form.
		view.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_secondary_action).performClick();
		Intent form = shadowOf(mApp).getNextStartedActivity();
		assertEquals("contactSourceAddressBook", form.getStringExtra("FORM_NAME"));
		// The form opens in another settings activity, built from the started intent.
		PreferencesActivity addressBook = open(form).get();
		assertTrue(shown(addressBook, "Search contacts from the keypad"));
	}

	@Test
	public void recordingStorageIsInternalExternalOrACustomFolder() {
		ActivityController<PreferencesActivity> controller = openSettings();
		PreferencesActivity activity = controller.get();
		widget(activity, "Recordings storage", false).performClick();
		choose(1);
		// The pause stores the choice; the resume keeps the activity running for the next pick.
		controller.pause().resume();
		assertEquals("%recording(external)%", GuiContext.instance().recordingStorage.get());

		widget(activity, "Recordings storage", false).performClick();
		choose(0);
		controller.pause().resume();
		assertEquals("%recording(internal)%", GuiContext.instance().recordingStorage.get());

		// An existing folder (the host has no media store that would make one)
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), AndroidUtil.getApplicationName() + "/recordings");
		// The folder must be new here, or mkdirs returns false and the test fails.
		assertTrue(folder.mkdirs());
		widget(activity, "Recordings storage", false).performClick();
		choose(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();
		assertEquals(folder.getPath(), GuiContext.instance().recordingStorage.get());
	}

	@Test
	public void securityOptionsStoreTheirOrderAndTheDisabledList() {
		ActivityController<PreferencesActivity> controller = openSettings();
		PreferencesActivity activity = controller.get();
		// The stored list is comma separated; the asserts expect each entry to be followed by a
		// comma.
		String[] suites = GuiContext.instance().sdesCipherSuites.get().split(",");
		DraggableAdapter sdes = list(activity, "SDES cipher suites");
		// Taking four enabled suites s0 to s3 at positions 1 to 4, with the Disabled title at 5:
		// moving 1 to 5 gives title, s1, s2, s3, Disabled, s0.
		assertTrue(sdes.onItemMove(1, 5));   // the first suite below the "Disabled" title
		// Position 3 now holds s3; moving it to 1 gives title, s3, s1, s2, Disabled, s0, which the
		// asserts read as enabled s3,s1,s2 and disabled s0.
		assertTrue(sdes.onItemMove(3, 1));   // the last enabled one to the top
		sdes.onItemDrop();
		controller.pause();

		assertEquals(suites[3] + "," + suites[1] + "," + suites[2] + ",", GuiContext.instance().sdesCipherSuites.get());
		assertEquals(suites[0] + ",", GuiContext.instance().sdesDisabledCipherSuites.get());
	}

	@Test
	public void historyBackupLeftByAResetIsSharedRestoredAndDeleted() {
		// A hung-up call leaves a history entry; with no backup yet, the item stays hidden.
		Instance.Remote.hangup(Instance.Remote.call(null, "+420700100200", false));
		assertFalse(shown(openSettings().get(), "Call history backup"));

		// A reset drops the history, leaving its backup; then the user is provisioned again
		Robolectric.buildActivity(ResetActivity.class).setup();
		// The provisioning is saved again, as the reset drops the user.
		Xml.parse(TestProvisioning.xml("Alice")).save(mApp.getProvisioningFile());
		PreferencesActivity activity = openSettings().get();
		assertTrue(shown(activity, "Call history backup"));

		backupAction(activity, BackupActionFragment.ACTION_SHARE);
		// The started activity is a chooser that wraps the share intent; its stream is expected to
		// point at the backup.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
		backupAction(activity, BackupActionFragment.ACTION_RESTORE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.selectTab(Tab.HISTORY);
		shadowOf(Looper.getMainLooper()).idle();
		// The restored entry shows the called number in home's history tab.
		assertNotNull(text(home, "+420700100200"));

		activity = openSettings().get();
		backupAction(activity, BackupActionFragment.ACTION_DELETE);
		assertFalse(shown(activity, "Call history backup"));
		// Deleting the backup hides the item and clears its path to an empty string.
		assertEquals("", GuiContext.instance().getEventHistoryBackupFilePath());
	}

	/** Taps the history backup item, then the action in the sheet it opens. */
	private static void backupAction(PreferencesActivity activity, int action) {
		// The tap opens the sheet as a fragment; idling attaches it before the fragment list is
		// read.
		widget(activity, "Call history backup", false).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> sheets = activity.getSupportFragmentManager().getFragments();
		// The sheet is the last fragment added, and its view is the list of actions.
		ListView list = (ListView) sheets.get(sheets.size() - 1).getView();
		// The action constant is the row position tapped.
		list.performItemClick(list.getAdapter().getView(action, null, list), action, action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void callIntegrationSwitchSetsManagedAndBack() {
		phoneAccountSettingsInstalled();
		String original = SoftphoneGuiContext.instance().callIntegrationMode.get();

		PreferencesActivity activity = openSettings().get();
		assertTrue(shown(activity, "Call integration"));
		widget(activity, "Call integration", true).performClick();
		// Turning the switch on stores managed; turning it off again restores the mode read
		// before.
		assertEquals("managed", SoftphoneGuiContext.instance().callIntegrationMode.get());
		widget(activity, "Call integration", true).performClick();
		assertEquals(original, SoftphoneGuiContext.instance().callIntegrationMode.get());
	}

	/** The system's phone account settings, which the call integration switch needs, are there. */
	private void phoneAccountSettingsInstalled() {
		ResolveInfo accounts = new ResolveInfo();
		accounts.activityInfo = new ActivityInfo();
		accounts.activityInfo.packageName = "com.android.server.telecom";
		accounts.activityInfo.name = "EnableAccountPreferenceActivity";
		// Makes ACTION_CHANGE_PHONE_ACCOUNTS resolve to an activity, as on a device with telecom
		// settings.
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS), accounts);
	}

	/** Turning call integration off in settings opened again leaves it managed instead of the earlier mode. */
	@Test
	public void callIntegrationSwitchedOffInSettingsOpenedAgainRestoresTheEarlierMode() {
		phoneAccountSettingsInstalled();
		String original = SoftphoneGuiContext.instance().callIntegrationMode.get();

		// Each toggle uses a freshly opened settings screen.
		widget(openSettings().get(), "Call integration", true).performClick();
		assertEquals("managed", SoftphoneGuiContext.instance().callIntegrationMode.get());
		widget(openSettings().get(), "Call integration", true).performClick();
		// The second screen is expected to still restore the mode read before the switch was
		// turned on.
		assertEquals(original, SoftphoneGuiContext.instance().callIntegrationMode.get());
	}
}
