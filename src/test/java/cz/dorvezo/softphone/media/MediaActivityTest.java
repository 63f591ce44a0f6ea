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
import android.os.Parcelable;
import android.view.View;

import androidx.camera.core.CameraX;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.data.GalleryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Issue 8 job 4: a photo taken with MediaActivity's camera is reviewed, cropped and returned; a picked file too. */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
	@Test
	public void takeReviewCropAndPick() throws Exception {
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
		TestProvisioning.idleUntil(() -> visible(camera, R.id.btn_capture));
		camera.findViewById(R.id.btn_capture).performClick();
		TestProvisioning.idleUntil(() -> camera.findViewById(R.id.accept) != null);
		camera.findViewById(R.id.accept).performClick();
		TestProvisioning.idleUntil(() -> camera.findViewById(R.id.crop_image_ok) != null && camera.findViewById(R.id.crop_image_ok).isEnabled());
		View crop = camera.findViewById(R.id.cropView);
		crop.draw(new Canvas(Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888))); // the host draws it
		camera.findViewById(R.id.crop_image_ok).performClick();
		TestProvisioning.idleUntil(camera::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		GalleryItem photo = item(camera);
		assertEquals("image", photo.getMimeType().split("/")[0]);

		MediaActivity files = Robolectric.buildActivity(MediaActivity.class,
				MediaActivity.getDocumentsIntent(RuntimeEnvironment.getApplication(), "Files", false)).setup().get();
		TestProvisioning.idleUntil(() -> shadowOf(files).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult picker = shadowOf(files).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		Uri picked = Uri.parse("file:///sdcard/Documents/notes.txt");
		shadowOf(files).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, item(files).getUri());
	}

	private static boolean visible(Activity activity, int id) {
		return activity.findViewById(id) != null && activity.findViewById(id).isShown();
	}

	private static GalleryItem item(Activity activity) {
		Parcelable[] items = shadowOf(activity).getResultIntent().getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS);
		assertNotNull(items);
		return (GalleryItem) items[0];
	}
}
