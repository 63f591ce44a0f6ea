/*
 * Opens the "together" tab with a provisioned page URL, code and SSO token, and talks to the app
 * through the JavaScript interface that the manager registers, as the page would. Each request is
 * delivered by reflection on the bridge's postMessage. Each answer is read back from the last
 * script the app evaluated, which wraps the JSON in a quoted JSON.parse call. The HELLO, TOKEN and
 * CONFIG replies echo the request id as replyTo and return the provisioned values. After JOINING
 * ROOM, a phone call that gets answered makes the app send LEAVE ROOM.
 */
package cz.dorvezo.softphone.jitsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.widget.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ConferenceWebViewManagerTest {
	/**
	 * Provisioned as togetherUrl; it must come back unchanged as the URL the web view loaded.
	 */
	private static final String PAGE = "http://127.0.0.1:18480/together/";

	@Test
	public void pagesHelloTokenAndConfigAreAnsweredAndACallMakesItLeaveTheRoom() throws Exception {
		ShadowWebView page = openTogetherTab();
		assertEquals(PAGE, page.getLastLoadedUrl());

		Json.Dict hello = post(page, "{\"type\":\"HELLO\",\"id\":\"m1\",\"target\":\"host\"}");
		assertEquals("m1", hello.get("replyTo").asString());
		assertEquals("HELLO", hello.get("type").asString());
		assertEquals("CODE7", hello.get("cloudId").asString());

		Json.Dict token = post(page, "{\"type\":\"TOKEN\",\"id\":\"m2\"}");
		assertEquals("m2", token.get("replyTo").asString());
		assertEquals("sso-123", token.get("token").asString());

		Json.Dict config = post(page, "{\"type\":\"CONFIG\",\"id\":\"m3\"}");
		assertEquals("m3", config.get("replyTo").asString());
		assertEquals("default", config.get("preferredCameraType").asString());
		// Only the set of allowed profile names is checked, not which one is chosen.
		assertTrue(config.get("performanceProfile").asString().matches("low|mid|high"));

		// In a room, a phone call that gets connected asks the page to leave it.
		post(page, "{\"type\":\"JOINING ROOM\",\"id\":\"m4\"}");

		CallEvent call = new CallEvent("200");
		Instance.Events.post(call);
		Instance.Remote.answer(call, false);
		// Idling delivers the answered call's state change, and the manager reacts by posting
		// LEAVE ROOM.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("LEAVE ROOM", sent(page).get("type").asString());
	}

	private static ShadowWebView openTogetherTab() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		Xml.parse("<provisioning><settings><provCode>CODE7</provCode><togetherUrl>" + PAGE + "</togetherUrl>"
				+ "<ssoToken>sso-123</ssoToken></settings><accounts><account><username>100</username>"
				+ "<host>127.0.0.1</host></account></accounts></provisioning>").save(app.getProvisioningFile());
		Application.start();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(HomeActivity.ACTION_SHOW_TAB)
				.putExtra(HomeActivity.EXTRA_TAB_ID, "together")).setup().get();
		// The web view is the first child of the root view of the fragment tagged "together".
		ViewGroup tab = (ViewGroup) home.getSupportFragmentManager().findFragmentByTag("together").getView();
		WebView web = (WebView) tab.getChildAt(0);
		ShadowWebView page = shadowOf(web);
		WebViewClient client = page.getWebViewClient();
		// ShadowWebView does not run page loads, so the client's start and finish callbacks are
		// called by hand before any message is posted.
		client.onPageStarted(web, PAGE, null);
		client.onPageFinished(web, PAGE);
		return page;
	}

	/** The page posts the message on its end of the channel; returns the app's answer. */
	private static Json.Dict post(ShadowWebView page, String message) throws Exception {
		// The bridge is looked up under INTERFACE_NAME; setAccessible lets the reflective call
		// through even if the bridge class is not public.
		Object bridge = page.getJavascriptInterface(ConferenceWebViewManager.INTERFACE_NAME);
		Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
		postMessage.setAccessible(true);
		postMessage.invoke(bridge, message);
		// The reply is evaluated on the main looper, so idle() must run before sent() reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return sent(page);
	}

	/** The message the app last posted to the page's channel. */
	private static Json.Dict sent(ShadowWebView page) {
		String script = page.getLastEvaluatedJavascript();
		// Takes the text between "JSON.parse(" and the last "));". For a script such as
		// x(JSON.parse("{\"type\":\"HELLO\"}")); this yields the quoted literal; the first parse
		// turns it into a string, and the second parses that string into the dictionary.
		String quoted = script.substring(script.indexOf("JSON.parse(") + "JSON.parse(".length(), script.lastIndexOf("));"));
		return Json.parse(Json.parse(quoted).asString()).asDict();
	}
}
