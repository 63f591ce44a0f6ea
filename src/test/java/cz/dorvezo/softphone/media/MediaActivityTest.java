/*
 * Sets up a provisioned, running app with a fake media store, the needed permissions, one back
 * camera and a blue 64×48 bitmap handed to CameraX.setScene, then drives each screen through its
 * buttons. Capture, review and crop finish asynchronously, so each step waits with
 * TestProvisioning.idleUntil for the next button or for the activity to finish, instead of using a
 * fixed delay. Results are read from the shadow's result intent, where MediaActivity puts
 * GalleryItem parcelables under RESULT_EXTRA_GALLERY_ITEMS. The conversation part passes
 * MediaActivity's result back to MessageDetailActivity by hand, because Robolectric does not route
 * results between activities.
 */
package cz.dorvezo.softphone.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraX;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.GalleryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Consumer;

/**
 * A photo taken with MediaActivity's camera is reviewed, cropped and returned; a picked file too.
 * From a conversation, a photo taken and a video recorded each arrive as an attachment.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
	@Test
	public void takeReviewCropPickAndAttach() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
		Application.start();
		MediaStoreProvider.install();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
		Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.BLUE);
		CameraX.setScene(scene);

		MediaActivity camera = Robolectric.buildActivity(MediaActivity.class,
				MediaActivity.getCameraIntent(RuntimeEnvironment.getApplication(), false, true)).setup().get();
		// The capture button must be attached and shown, not just inflated, before a click can
		// take a photo.
		TestProvisioning.idleUntil(() -> visible(camera, R.id.btn_capture));
		camera.findViewById(R.id.btn_capture).performClick();
		// The accept button exists only once the review step follows a capture.
		TestProvisioning.idleUntil(() -> camera.findViewById(R.id.accept) != null);
		camera.findViewById(R.id.accept).performClick();
		// The crop OK button is present before it is usable, so the wait also requires it to be
		// enabled.
		TestProvisioning.idleUntil(() -> camera.findViewById(R.id.crop_image_ok) != null && camera.findViewById(R.id.crop_image_ok).isEnabled());
		View crop = camera.findViewById(R.id.cropView);
		// The bitmap is sized to the crop view's laid-out width and height, so the draw covers the
		// whole view.
		crop.draw(new Canvas(Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888))); // the host draws it
		camera.findViewById(R.id.crop_image_ok).performClick();
		// The activity finishes only after the crop result is set, so finishing marks the point
		// where the result can be read.
		TestProvisioning.idleUntil(camera::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		GalleryItem photo = item(camera);
		// Only the part before "/" is compared, so any image subtype passes.
		assertEquals("image", photo.getMimeType().split("/")[0]);

		MediaActivity files = Robolectric.buildActivity(MediaActivity.class,
				MediaActivity.getDocumentsIntent(RuntimeEnvironment.getApplication(), "Files", false)).setup().get();
		// After setup, the documents intent starts the system picker by itself; the wait ends once
		// that start-for-result is recorded.
		TestProvisioning.idleUntil(() -> shadowOf(files).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult picker = shadowOf(files).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		Uri picked = Uri.parse("file:///sdcard/Documents/notes.txt");
		// The picker's result is fed back with the picked file's URI, as the system would deliver
		// it; the returned item must carry that same URI.
		shadowOf(files).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, item(files).getUri());

		// The stream comes from a remote message, which gives the conversation screen an existing
		// event stream to open.
		EventStream stream = Instance.Remote.message(null, "+420700555201", "show me").getStream();
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
				new Intent().putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, stream.key)).setup().get();
		// A plain tap on capture takes a photo, which arrives as a JPEG attachment.
		assertEquals("image/jpeg", attachFromCamera(detail, View::performClick));
		assertEquals("video/mp4", attachFromCamera(detail, button -> { // held: recording, released after 2 s
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			// Moving the clock 2 s between down and up is what makes this a held press rather than
			// a tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}));
	}

	/** Conversation, attach, Camera, the capture, "use" it, send: the type of the sent message's attachment. */
	private static String attachFromCamera(MessageDetailActivity detail, Consumer<View> capture) throws InterruptedException {
		detail.findViewById(R.id.message_attach).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// The intent the conversation started for a result is taken from its shadow and used to
		// build the camera activity.
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		MediaActivity camera = Robolectric.buildActivity(MediaActivity.class, started.intent).setup().get();
		TestProvisioning.idleUntil(() -> visible(camera, R.id.btn_capture));
		capture.accept(camera.findViewById(R.id.btn_capture));
		TestProvisioning.idleUntil(() -> camera.findViewById(R.id.accept) != null);
		camera.findViewById(R.id.accept).performClick();
		// The camera's result code and intent are handed to the conversation as the system would
		// on return.
		shadowOf(detail).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		// The id of the newest message before sending lets the wait below notice when the sent
		// message becomes the newest.
		long before = MessageUtil.getLatestMessage(detail.getEventStream()).getEventId();
		detail.findViewById(R.id.message_send).performClick();
		TestProvisioning.idleUntil(() -> MessageUtil.getLatestMessage(detail.getEventStream()).getEventId() != before);
		// Returns the content type of the first attachment of the message just sent.
		return MessageUtil.getLatestMessage(detail.getEventStream()).getAttachmentAt(0).getContentType();
	}

	private static boolean visible(Activity activity, int id) {
		// isShown needs the view and all its ancestors to be visible and attached to a window, so
		// a view that exists but is hidden does not count.
		return activity.findViewById(id) != null && activity.findViewById(id).isShown();
	}

	private static GalleryItem item(Activity activity) {
		// The items array must be present; the first element is returned, and an empty array would
		// throw ArrayIndexOutOfBoundsException.
		Parcelable[] items = shadowOf(activity).getResultIntent().getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS);
		assertNotNull(items);
		return (GalleryItem) items[0];
	}
}
