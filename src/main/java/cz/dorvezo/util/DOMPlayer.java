/*
 * Formats JavaScript snippets that address the Nth audio or video element by tag name and runs
 * them through evaluateJavascript. pauseActivePlayback asks each tag type for the index of its
 * first non-paused element and pauses that element when one exists.
 */
package cz.dorvezo.util;

import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * Controls HTML audio and video playback inside a {@link WebView} through injected JavaScript.
 */
public class DOMPlayer {
	/**
	 * Placeholders are the tag name, the element index and the method call to run on that element.
	 */
	private static final String getPlayerScript = "javascript:(function(){ var player = document.getElementsByTagName('%s')[%d]; player.%s; })()";
	/**
	 * Returns the index of the first non-paused element, or -1 when every element is paused.
	 */
	private static final String getActivePlayBackScript = "javascript:(function(){  var mediaList = document.getElementsByTagName('%s');  for (i = 0; i < mediaList.length; i++) {\n" +
			" if(!mediaList[i].paused)  return i;  }  return -1; })()";

	public static final String AUDIO = "audio";
	public static final String VIDEO = "video";

	@StringDef({AUDIO, VIDEO})
	@Retention(RetentionPolicy.SOURCE)
	public @interface MediaType {
	}

	WebView mWebView;

	public DOMPlayer(WebView webView) {
		mWebView = webView;
	}

	public void play(@MediaType final String type, final int index) {
		// Locale.ENGLISH keeps the %d index in ASCII digits so the script parses.
		mWebView.evaluateJavascript(String.format(Locale.ENGLISH, getPlayerScript, type, index, "play()"), null);
	}

	public void pause(@MediaType final String type, final int index) {
		mWebView.evaluateJavascript(String.format(Locale.ENGLISH, getPlayerScript, type, index, "pause()"), null);
	}

	/**
	 * The callback receives the script result as a string, for example "2" or "-1".
	 */
	public void getActivePaybackIndex(@MediaType final String type, final ValueCallback<String> callback) {
		mWebView.evaluateJavascript(String.format(Locale.ENGLISH, getActivePlayBackScript, type), callback);
	}

	public void pauseActivePlayback() {
		getActivePaybackIndex(AUDIO, index -> {
			// evaluateJavascript reports an undefined result as the string "null", which is
			// skipped here.
			if (TextUtils.isEmpty(index) || "null".equals(index)) {
				return;
			}
			int i = Integer.parseInt(index);
			// -1 means nothing of this type is playing.
			if (i > -1) {
				pause(AUDIO, i);
			}
		});

		getActivePaybackIndex(VIDEO, index -> {
			if (TextUtils.isEmpty(index) || "null".equals(index)) {
				return;
			}
			int i = Integer.parseInt(index);
			if (i > -1) {
				pause(VIDEO, i);
			}
		});
	}
}
