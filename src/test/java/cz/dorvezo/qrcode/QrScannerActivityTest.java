/*
 * Runs the QR scan flow end to end. The app is provisioned and started, the camera permission
 * granted, one back-facing camera registered, and the CameraX scene set to a generated QR image of
 * TEXT. The browser page's JavaScript interface asks for a scan, and the test builds the scanner
 * from the recorded intent and waits until it finishes. It then hands the scanner's result back to
 * the home activity and checks that the page got onQrCode with the text as a JSON string.
 */
package cz.dorvezo.qrcode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.camera.core.CameraX;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The browser page asks for a scan; the text of the QR code before the camera comes back to it. */
@RunWith(RobolectricTestRunner.class)
public class QrScannerActivityTest {
	private static final String TEXT = "https://127.0.0.1/join?room=42";

	@Test
	public void pageScanReturnsTheQrText() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office"), true);
		Application.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
		// The camera needs a lens facing set; this one is registered under id "0" as facing back.
		shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
		CameraX.setScene(qr(TEXT));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.selectTab(Tab.BROWSER);
		// Runs pending main-looper work so the tab switch has taken effect before the web view is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = home.findViewById(R.id.webView);
		((QrScannerInterface) shadowOf(page).getJavascriptInterface("softphoneJsInterface")).scanQrCode();
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric only records activities started for a result, so the scanner is built here
		// from the captured intent.
		ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
		QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan.intent).setup().get();
		TestProvisioning.idleUntil(scanner::isFinishing);
		// Delivers the scanner's result code and intent to the home activity, the way
		// onActivityResult would.
		shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The quoted form is compared because the page receives the text as a JSON string literal.
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("onQrCode(" + JSONObject.quote(TEXT) + ")"));
	}

	/** The QR code of the text, drawn with ZXing, with a quiet zone. */
	private static Bitmap qr(String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
		for (int y = 0; y < matrix.getHeight(); y++) {
			// Row-major index y * width + x; set modules are black and the rest white.
			for (int x = 0; x < matrix.getWidth(); x++) pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		}
		return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
	}
}
