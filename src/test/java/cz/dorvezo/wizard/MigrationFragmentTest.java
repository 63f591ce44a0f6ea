/*
 * Drives the welcome wizard's migration step from start to end. A call's recording sits in a
 * temporary legacy folder that the preferences name as the recording storage, and the test picks
 * that folder. The migration should move the file into internal recordings storage, point the
 * call's history entry at the new file, and finish the wizard. WorkManager is set to run
 * synchronously, so each idle of the main looper runs any work that was queued.
 */
package cz.dorvezo.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executor;

/** The wizard's recordings migration moves the recordings of a picked folder and updates the history. */
@RunWith(RobolectricTestRunner.class)
public class MigrationFragmentTest {
	/**
	 * The temporary folder plays the legacy recordings folder and is removed after the test.
	 */
	@Rule public final TemporaryFolder mLegacy = new TemporaryFolder();

	/** The view of the window shown last: the location menu's popup. */
	private static View topWindow() {
		// The last root name belongs to the window added last; with the names of the menu popup's
		// window, that is the menu.
		String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
		return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
	}

	/**
	 * Searches depth first and returns the first ListView found, or null when the tree has none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) return list;
			}
		}
		return null;
	}

	@Test
	public void pickedFolderRecordingsMoveAndHistoryFollows() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// WorkManager runs its work at once, in a database of this test
		Executor now = Runnable::run;
		Configuration configuration = new Configuration.Builder().setExecutor(now).setTaskExecutor(now)
				.setDefaultProcessName(app.getPackageName()).build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(now), true));
		// Robolectric's MIME map starts empty, so .wav is given a type for the migrated files.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		// Permissions and the overlay permission are granted up front, so the wizard need not ask
		// for them before migration.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		ShadowSettings.setCanDrawOverlays(true);
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), false);
		// A file name in the form of a recording; the test only needs it to be found again after
		// the move.
		String name = "rec_0001_5678_0000@240101_120000.wav";
		File legacy = mLegacy.newFile(name);
		Files.write(legacy.toPath(), new byte[] {1, 2, 3});

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An older version kept recordings in a folder the user chose
		Instance.preferences.recordingStorage.set(mLegacy.getRoot().getPath());
		// The call is posted, answered and hung up, so that it is in the history.
		CallEvent call = new CallEvent("sip:5678@127.0.0.1");
		Instance.Events.post(call);
		Instance.Remote.answer(call, false);
		Instance.Calls.hangup(call, null);
		// Gives the history entry the legacy path, which the migration must rewrite.
		call.updateRecordingFilePath(legacy.getPath());
		// The wizard is built from the intent the login activity started, as on a real launch.
		WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The wizard shows each step under the tag "current_ww_fragment".
		MigrationFragment migration = (MigrationFragment) wizard.getSupportFragmentManager().findFragmentByTag("current_ww_fragment");

		// Recordings go to the default place; the user picks the old folder
		migration.getView().findViewById(cz.dorvezo.gui.softphone.R.id.select_location_icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The location icon opens a popup menu in a window of its own, so the menu is searched
		// from that window.
		ListView menu = findList(topWindow());
		menu.performItemClick(null, 1, menu.getItemIdAtPosition(1)); // "Set default"
		shadowOf(Looper.getMainLooper()).idle();
		// Starts the migration, and the confirmation dialog's positive button agrees to it.
		migration.getView().findViewById(cz.dorvezo.gui.softphone.R.id.migration_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The app then asks the system to open a folder tree picker.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(wizard).getNextStartedActivity().getAction());
		// The system picker hands back the folder's files
		migration.onDirectorySelected(Arrays.asList(DocumentFile.fromFile(mLegacy.getRoot()).listFiles()));
		shadowOf(Looper.getMainLooper()).idle();

		// The file has moved rather than been copied: the legacy one is gone, and internal
		// recordings storage has it.
		assertFalse(legacy.exists());
		assertNotNull(FileStorageManager.getFile(name, FileStorageManager.RECORDINGS, FileStorageManager.INTERNAL));
		// The call's recording now ends with the same file name but no longer has the legacy path.
		assertTrue(call.getRecording().endsWith(name));
		assertFalse(call.getRecording().equals(legacy.getPath()));
		// The migration being the last step, the wizard finishes.
		assertTrue(wizard.isFinishing());
	}
}
