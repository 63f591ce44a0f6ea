/*
 * Forwards the web view's URL loading, page start and page finish events to a listener given at
 * construction.
 */
package cz.dorvezo.softphone.jitsi;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.CallSuper;

public class TogetherWebViewClient extends WebViewClient {

    interface Listener {
        void shouldOverrideUrlLoading(android.webkit.WebView view, String url);
        void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon);
        void onPageFinished(android.webkit.WebView view, String url);
    }
    private Listener mListener;

    public TogetherWebViewClient(Listener listener) {

        mListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The listener is only notified; the return value still comes from the default
        // WebViewClient behaviour.
        mListener.shouldOverrideUrlLoading(view, url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    @CallSuper
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mListener.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mListener.onPageFinished(view, url);
    }
}
