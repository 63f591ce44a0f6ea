/*
 * Runs a video call end to end under Robolectric. It registers a back and a front camera,
 * provisions one account, starts the app and starts a call through Instance.Remote, then opens
 * CallActivity on that call. The test answers with video, switches to full screen to check that
 * both previews show, and flips the camera. It then returns to the audio screen and picks the
 * first entry of the camera dialog, which turns outgoing video off. Each UI step is followed by
 * idle(), so work posted to the main looper runs before the next check.
 */
package cz.dorvezo.softphone.call.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.dialog.CameraSelectionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class VideoCallFragmentTest {

	@Test
	public void videoCallShowsPreviewsSwitchesCamerasAndGoesBackToTheCall() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		// Each lens goes into both the camera2 CameraManager shadow and the legacy ShadowCamera
		// table, so either camera API the app queries finds the same two cameras.
		addCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(app, "1", CameraCharacteristics.LENS_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
		Xml.parse("<provisioning><accounts><account><id>acc1</id><username>100</username><host>127.0.0.1</host></account>"
				+ "</accounts></provisioning>").save(app.getProvisioningFile());
		TestProvisioning.eulaAgreed();
		Application.start();
		idle();
		CallEvent call = Instance.Remote.call(null, "bob@127.0.0.1", true);
		idle();

		CallActivity activity = Robolectric.buildActivity(CallActivity.class, CallActivity.getStartCallActivityIntent(app, false)).setup().get();
		FragmentManager fragments = activity.getSupportFragmentManager();
		CallFragment audio = (CallFragment) fragments.findFragmentById(R.id.call_fragment_container);
		audio.onAnswerVideoClicked();
		idle();
		// Video must be available in both directions before the full-screen switch, because the
		// full-screen fragment shows an incoming and an outgoing preview.
		assertTrue(Instance.Calls.isVideoAvailable(call).incoming);
		assertTrue(Instance.Calls.isVideoAvailable(call).outgoing);

		// full screen video with both previews
		audio.onFullScreenClicked();
		idle();
		// After the full-screen click, the same container holds a VideoCallFragment in place of
		// the CallFragment, so the fragment is looked up again rather than reused.
		VideoCallFragment video = (VideoCallFragment) fragments.findFragmentById(R.id.call_fragment_container);
		assertEquals(View.VISIBLE, video.requireView().findViewById(R.id.incoming_video_view).getVisibility());
		assertEquals(View.VISIBLE, video.requireView().findViewById(R.id.outgoing_video_view).getVisibility());

		// flip the camera
		CameraInfo.Position before = Instance.Video.getCurrentCamera().position;
		video.onCameraClicked();
		// No idle() comes before this check, so the camera switch has to take effect within the
		// click itself.
		assertNotEquals(before, Instance.Video.getCurrentCamera().position);

		// back to the audio screen, where the camera dialog offers none, front and rear
		video.onBackClicked();
		idle();
		// Going back puts a new CallFragment in the container, so the earlier reference is
		// replaced.
		audio = (CallFragment) fragments.findFragmentById(R.id.call_fragment_container);
		audio.onCameraClicked();
		idle();
		DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag(CameraSelectionDialog.class.getSimpleName());
		// The dialog's list is found by walking its window's view tree rather than by id.
		ListView cameras = findList(dialog.requireDialog().getWindow().getDecorView());
		assertEquals(3, cameras.getAdapter().getCount());
		// Clicking position 0 picks the first entry, after "none" is listed first in the camera
		// dialog; the assertion below then expects outgoing video to be off.
		cameras.performItemClick(cameras.getAdapter().getView(0, null, cameras), 0, 0);
		idle();
		assertFalse(Instance.Calls.isVideoAvailable(call).outgoing);
	}

	/**
	 * The same id serves as the camera2 string id and, parsed, as the legacy camera index, so it
	 * must be a decimal number such as "0" or "1"; anything else throws NumberFormatException.
	 */
	private static void addCamera(Context context, String id, int lensFacing, int facing) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
		shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(Integer.parseInt(id), info);
	}

	/**
	 * Depth-first search that returns the first ListView met, checking the view itself before its
	 * children in order; it returns null when the tree has none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView list = findList(group.getChildAt(i));
				if (list != null) return list;
			}
		}
		return null;
	}

	private static void idle() {
		// Runs the tasks already due on the paused main looper without moving the clock, so
		// delayed tasks stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
