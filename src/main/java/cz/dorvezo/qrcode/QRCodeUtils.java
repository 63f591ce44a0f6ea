package cz.dorvezo.qrcode;

import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The browser page's side of the QR scanner: a script that gives each page {@code softphone.scanQrCode(callback)},
 * and the scan result handed to that callback.
 */
public final class QRCodeUtils {
	/** Defines softphone.scanQrCode(callback): keeps the callback, asks the app's scanner (QrScannerInterface). */
	private static final String SCRIPT = "(function() {"
			+ "if (typeof softphoneJsInterface === 'undefined') return;"
			+ "window.softphone = window.softphone || {};"
			+ "window.softphone.scanQrCode = function(callback) {"
			+ "window.softphone.onQrCode = callback; softphoneJsInterface.scanQrCode(); };"
			+ "})();";

	private QRCodeUtils() {
	}

	/** Adds the scanner's script to the page loaded in the view. */
	public static void injectSoftphoneScript(@NonNull WebView webView) {
		// The script does nothing on a page without the softphoneJsInterface object, and running
		// it again only redefines the function.
		webView.evaluateJavascript(SCRIPT, null);
	}

	/** Hands the scanned text (usually a URL) to the callback the page gave softphone.scanQrCode. */
	public static void handleUrl(@NonNull WebView webView, @Nullable String text) {
		// A missing scan result is not passed to the page.
		if (text == null) return;
		// JSONObject.quote turns the text into a quoted string literal. For example, a"b becomes
		// "a\"b". A page that set no callback gets nothing.
		webView.evaluateJavascript("if (window.softphone && typeof window.softphone.onQrCode === 'function') "
				+ "window.softphone.onQrCode(" + JSONObject.quote(text) + ");", null);
	}
}
