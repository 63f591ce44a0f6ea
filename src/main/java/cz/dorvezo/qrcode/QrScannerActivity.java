/*
 * Sets up a barcode detector limited to QR codes, then shows the camera fragment once camera
 * permission is held, asking for it first if needed. After the camera starts, the fragment gets
 * the analyze hook. Each frame's luminance plane is copied row by row into a tightly packed array
 * and passed to the detector, whose successful results arrive in onBarcodes. mDone is written when
 * codes with text are found and read on the analysis thread, so later frames are skipped and the
 * result is set once. On destroy the hook is removed and the detector closed.
 */
package cz.dorvezo.qrcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageProxy;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.camera.CameraFragment;
import cz.dorvezo.camera.CameraXController;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlActivity;
import cz.dorvezo.util.systemUIcontroller.SystemUIController;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans a QR code with the camera: {@link CameraFragment} shows the preview and hands each frame to its
 * image-analysis hook, which looks for QR codes with ML Kit's barcode detector. The first frame with codes ends the
 * activity with their texts under {@link #RESULT_EXTRA_QRCODE}.
 */
public class QrScannerActivity extends Activity implements CameraFragment.CameraFragmentInterface, SystemUIControlActivity {
	private static final Log LOG = new Log(QrScannerActivity.class);
	public static final String RESULT_EXTRA_QRCODE = "qrcode";
	/**
	 * Lets onRequestPermissionsResult recognise the reply to this activity's own camera request.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;

	private CameraFragment mCameraFragment;
	private FirebaseVisionBarcodeDetector mDetector;
	private SystemUIController mSystemUIController;
	/**
	 * Volatile because onBarcodes sets it from the detector's callback while analyze reads it on
	 * the camera's analysis thread.
	 */
	private volatile boolean mDone;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_activity);
		View container = findViewById(R.id.fragment_container);
		mSystemUIController = new SystemUIController() {
			@Override
			public View getRootView() {
				return container;
			}

			@Override
			public void hideSystemBars() {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}

			@Override
			public void restoreSystemBars() {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		};
		mDetector = FirebaseVision.getInstance().getVisionBarcodeDetector(
				new FirebaseVisionBarcodeDetectorOptions.Builder().setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE).build());
		if (Permission.check(Manifest.permission.CAMERA)) {
			showCamera();
		} else {
			requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_CODE_CAMERA) return;
		// An empty result array, as when the request is interrupted, counts as a denial: a toast
		// is shown and the activity finishes.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			showCamera();
		} else {
			AndroidUtil.toast(true, R.string.camera_denied_permanently);
			finish();
		}
	}

	private void showCamera() {
		mCameraFragment = new CameraFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mCameraFragment).commit();
	}

	@Override
	protected void onDestroy() {
		// Removes the hook first, so frames arriving during teardown no longer reach analyze once
		// the detector is closed.
		if (mCameraFragment != null) mCameraFragment.clearOnImageAnalyzeCallback();
		try {
			mDetector.close();
		} catch (IOException e) {
			LOG.warning("Closing QR detector failed: %s", e);
		}
		super.onDestroy();
	}

	@Override
	public int getCameraUseCase() {
		return CameraXController.USE_CASE_PREVIEW | CameraXController.USE_CASE_IMAGE_ANALYSIS;
	}

	@Override
	public int getFlashUiModeSetting() {
		return CameraXController.FLASH_UI_TORCH;
	}

	@Override
	public boolean shouldShowCapturingUi() {
		return false;
	}

	@Override
	public void onCameraStarted() {
		// The hook is attached only after the camera has started, not when the fragment is created
		// in showCamera.
		mCameraFragment.setOnImageAnalyzeCallback(this::analyze);
	}

	@Override
	public SystemUIController getSystemUIController() {
		return mSystemUIController;
	}

	/** Looks for QR codes in the frame's luminance (runs on the analysis thread). */
	private void analyze(@NonNull ImageProxy frame) {
		try {
			if (mDone) return;
			// Plane 0 of a YUV frame holds luminance, one byte per pixel, which is enough for
			// detecting QR codes.
			ImageProxy.PlaneProxy luminance = frame.getPlanes()[0];
			int width = frame.getWidth(), height = frame.getHeight();
			ByteBuffer buffer = luminance.getBuffer();
			// One byte per pixel with no padding: for a 640x480 frame this is 307200 bytes.
			byte[] data = new byte[width * height];
			for (int row = 0; row < height; row++) {
				// The row stride can be larger than the width because of padding, so each row is
				// found by its stride and only width bytes are copied. With stride 704 and width
				// 640, row 2 starts at byte 1408 of the buffer and lands at byte 1280 of the
				// array.
				buffer.position(row * luminance.getRowStride());
				buffer.get(data, row * width, width);
			}
			FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
					.setWidth(width).setHeight(height)
					.setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
					.setRotation(frame.getImageInfo().getRotationDegrees() / 90)
					.build();
			mDetector.detectInImage(FirebaseVisionImage.fromByteBuffer(ByteBuffer.wrap(data), metadata))
					.addOnSuccessListener(this::onBarcodes)
					.addOnFailureListener(e -> LOG.warning("QR detection failed: %s", e));
		} finally {
			// Closed in finally, even on the early return, so the camera can deliver the next
			// frame; detection works on the copied array, so closing the frame does not affect it.
			frame.close();
		}
	}

	private void onBarcodes(@NonNull List<FirebaseVisionBarcode> barcodes) {
		ArrayList<String> texts = new ArrayList<>();
		for (FirebaseVisionBarcode barcode : barcodes) {
			// Codes whose raw value is null are skipped.
			if (barcode.getRawValue() != null) texts.add(barcode.getRawValue());
		}
		// Several frames' detections can complete one after another, so only the first non-empty
		// result counts, and none counts once the activity is already finishing.
		if (texts.isEmpty() || mDone || isFinishing()) return;
		mDone = true;
		// All the texts found in that one frame are returned together, in the detector's order.
		setResult(RESULT_OK, new Intent().putStringArrayListExtra(RESULT_EXTRA_QRCODE, texts));
		finish();
	}
}
