/*
 * Robolectric tests of the home screen's browser tab, each provisioning a browserUrl and opening
 * the tab through browserTab. They drive the web view's client callbacks directly, so no page is
 * fetched: a tel: link is handed to another app, a load error shows an error page and a single
 * toast, a combined microphone and camera request is granted in full, and a full-screen video
 * fragment is dropped when the activity is recreated.
 */
package cz.dorvezo.softphone.broswer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.TestProvisioning;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.util.FullScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {
	/**
	 * Loopback page; loads are only recorded by the shadow web view, and errors are injected by
	 * hand.
	 */
	private static final String PAGE = "http://127.0.0.1:18480/portal.html";
	/**
	 * Set by browserTab; the full-screen test needs it to recreate the activity.
	 */
	private ActivityController<HomeActivity> mHome;

	@Test
	public void tabOpensTheConfiguredPageSendsExternalLinksOutAndShowsTheErrorPage() throws Exception {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		// Provisioning is saved before the app starts, so the tab reads this browserUrl when it is
		// built.
		Xml.parse("<provisioning><settings><browserUrl>" + PAGE + "</browserUrl></settings><accounts><account>"
				+ "<username>100</username><host>127.0.0.1</host></account></accounts></provisioning>")
				.save(app.getProvisioningFile());

		WebView web = browserTab();
		ShadowWebView page = shadowOf(web);
		assertEquals(PAGE, page.getLastLoadedUrl());

		WebViewClient client = page.getWebViewClient();
		// true means the client handled the link itself rather than loading it in the web view;
		// the intent it started is checked next.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:+420123456"));
		Intent out = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(Uri.parse("tel:+420123456"), out.getData());

		// The error is injected by hand for the main page; the error page is then loaded as data,
		// so getLastLoadData holds its HTML.
		client.onReceivedError(web, request(PAGE), error("net::ERR_CONNECTION_REFUSED"));
		assertTrue(page.getLastLoadData().data.contains(app.getString(R.string.login_registration_error_message)));
	}

	/** A page that failed to load showed the error page and its toast twice. */
	@Test
	public void failedPageShowsTheErrorOnce() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office", "browserUrl", PAGE), true);
		WebView web = browserTab();

		shadowOf(web).getWebViewClient().onReceivedError(web, request(PAGE), error("net::ERR_CONNECTION_REFUSED"));
		// One toast, not two, for a single failed load.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** A page asking for microphone and camera at once got only the microphone, though both are allowed. */
	@Test
	public void pageAskingForMicrophoneAndCameraGetsBoth() throws Exception {
		// Both permissions are granted to the app first, so the page's request can be granted
		// rather than refused for lack of them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office", "browserUrl", PAGE, "allowWebViewPermissions", "1"), true);
		WebView web = browserTab();

		String[] both = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
		List<String[]> answers = new ArrayList<>();
		// The fake request records every answer: grant adds the resources granted, deny adds an
		// empty array, so a deny fails the array comparison below.
		shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
			@Override public Uri getOrigin() { return Uri.parse(PAGE); }
			@Override public String[] getResources() { return both; }
			@Override public void grant(String[] resources) { answers.add(resources); }
			@Override public void deny() { answers.add(new String[0]); }
		});
		// Exactly one answer, carrying both resources at once.
		assertEquals(1, answers.size());
		assertArrayEquals(both, answers.get(0));
	}

	/** A video shown full screen crashed the app when the system recreated the screen (as on a rotation). */
	@Test
	public void fullScreenVideoClosesWhenTheScreenIsRecreated() throws Exception {
		TestProvisioning.provisioned("1234", TestProvisioning.xml("Office", "browserUrl", PAGE), true);
		WebView web = browserTab();
		// A plain View with a no-op callback stands in for the video; idling the main looper lets
		// the fragment transaction commit before the lookup.
		shadowOf(web).getWebChromeClient().onShowCustomView(new View(web.getContext()), () -> { });
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(mHome.get().getSupportFragmentManager().findFragmentByTag(FullScreenFragment.class.getName()));

		// Recreation rebuilds the activity and its fragments as on a rotation; after idling, no
		// full-screen fragment may remain.
		mHome.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(mHome.get().getSupportFragmentManager().findFragmentByTag(FullScreenFragment.class.getName()));
	}

	/** Starts the app and opens its browser tab: the tab's web view. */
	private WebView browserTab() {
		Application.start();
		// The ACTION_SHOW_TAB intent with the browser tab id opens the tab directly, and setup
		// runs the activity through to resumed so the web view exists.
		mHome = Robolectric.buildActivity(HomeActivity.class, new Intent(HomeActivity.ACTION_SHOW_TAB)
				.putExtra(HomeActivity.EXTRA_TAB_ID, "browser")).setup();
		return mHome.get().findViewById(R.id.webView);
	}

	/**
	 * Marked as the main frame, so the failure is for the page itself rather than one of its
	 * resources.
	 */
	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	private static WebResourceError error(String description) {
		return new WebResourceError() {
			// The code matches the connection-refused description passed in.
			@Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
			@Override public CharSequence getDescription() { return description; }
		};
	}
}
