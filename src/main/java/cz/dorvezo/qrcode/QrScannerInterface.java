package cz.dorvezo.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * The browser page's QR scanner ("softphoneJsInterface" in the page): the page asks for a scan, the scanner
 * ({@link QrScannerActivity}) opens for a result of the browser's fragment or activity, whose onActivityResult
 * hands the text to {@link QRCodeUtils#handleUrl}.
 */
@FunctionalInterface
public interface QrScannerInterface {
	int REQUEST_CODE_SCAN_QR = 4242;

	/** The fragment or activity that shows the browser. */
	@NonNull
	LifecycleOwner getLifecycleOwner();

	/** Called by the page (on the web view's thread): opens the scanner. */
	@JavascriptInterface
	default void scanQrCode() {
		AndroidUtil.handler.post(() -> {
			LifecycleOwner owner = getLifecycleOwner();
			if (owner instanceof Fragment && ((Fragment) owner).isAdded()) {
				Fragment fragment = (Fragment) owner;
				fragment.startActivityForResult(new Intent(fragment.requireContext(), QrScannerActivity.class), REQUEST_CODE_SCAN_QR);
			} else if (owner instanceof Activity) {
				Activity activity = (Activity) owner;
				activity.startActivityForResult(new Intent(activity, QrScannerActivity.class), REQUEST_CODE_SCAN_QR);
			} else {
				new Log(QrScannerInterface.class).warning("No browser to scan for: %s", owner);
			}
		});
	}
}
