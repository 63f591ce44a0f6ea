/*
 * Checks that a PDF download in the app's WebView opens the PDF.js viewer bundled in the assets,
 * with the file's URL as its query. When the viewer reports a page through the JavaScript
 * interface, the page counter and the controls container update on the main thread.
 */
package cz.dorvezo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.cloudsoftphone.common.R;
import cz.dorvezo.util.PdfControlHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	@Test
	public void pdfDownloadOpensInTheBundledViewerAndItsPagesShowInTheControls() throws Exception {
		// A plain activity is enough to host the inflated EULA layout.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View parent = activity.getLayoutInflater().inflate(R.layout.eula_web, null);
		WebView web = parent.findViewById(R.id.eula_web_web);
		// Wires the page controls in the parent to the web view; the listener and interface used
		// below come from this setup.
		new PdfControlHandler().initializePdfViewControls(parent, web);

		// The PDF MIME type is what routes the download to the viewer.
		shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:18480/eula.pdf?v=1", "agent",
				"attachment; filename=eula.pdf", WebView.MIME_PDF, 1000);

		// The download URL is percent-encoded into the viewer's query: ":" becomes %3A, "/" %2F,
		// "?" %3F and "=" %3D.
		assertEquals("file:///android_asset/PDF.js/index.html?http%3A%2F%2F127.0.0.1%3A18480%2Feula.pdf%3Fv%3D1",
				shadowOf(web).getLastLoadedUrl());
		// The viewer page named in the URL must really exist in the assets.
		try (InputStream viewer = activity.getAssets().open("PDF.js/index.html")) {
			assertNotNull(viewer);
		}

		// The viewer reports the page it shows.
		((WebView.WebViewJavaScriptInterface) shadowOf(web).getJavascriptInterface("JSInterface")).updatePageCounts(2, 5);
		// The counter is updated through the main looper, so it must be idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2 / 5", ((TextView) parent.findViewById(R.id.page_count)).getText().toString());
		assertEquals(View.VISIBLE, parent.findViewById(R.id.controlsContainer).getVisibility());
	}
}
