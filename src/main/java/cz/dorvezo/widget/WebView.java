/*
 * WebView set up for the app: the main constructor enables JavaScript, zoom controls and DOM
 * storage and sets an optional custom user agent, and the shorter constructors delegate to it. PDF
 * downloads are rerouted into a bundled PDF.js page, while other downloads go to an ACTION_VIEW
 * intent. Page navigation calls goNext and goPrevious in the loaded page. Page updates come back
 * through the JSInterface bridge to a registered listener.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SDK;

public class WebView extends android.webkit.WebView {
    public static final String MIME_PDF = "application/pdf";
    private OnPdfPageChangeListener mOnPdfPageChangeListener;

    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);

        // The user agent is read only when Instance.preferences is set, and an empty value keeps
        // the WebView default.
        if (Instance.preferences != null) {
            String ua = GuiContext.instance().webUserAgent.get();
            if (!TextUtils.isEmpty(ua)) {
                settings.setUserAgentString(ua);
            }
        }

        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setDomStorageEnabled(true);

        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        setFocusableInTouchMode(true);
        setFocusable(true);

        addJavascriptInterface(new WebViewJavaScriptInterface(), "JSInterface");

        // setWebContentsDebuggingEnabled is static, so this choice applies to every WebView in the
        // process, not only this one.
        setWebContentsDebuggingEnabled(shouldEnableWebViewDebugging());

        // PDFs are shown in the bundled PDF.js viewer, other downloads are handed over to the system
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (MIME_PDF.equals(mimetype)) {
                // The whole download URL is percent-encoded so it survives as the query string of
                // the viewer page.
                String encodedUrl = Uri.encode(url);
                loadUrl("file:///android_asset/PDF.js/index.html?" + encodedUrl);

            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        });
    }

    private boolean shouldEnableWebViewDebugging() {
        return SDK.debug ||
               Application.instance().isTestBuild() ||
               Application.instance().isTestProvisioning();
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebView(Context context) {
        this(context, null);
    }

    public void moveNext() {
        // Runs goNext in whatever page is currently loaded; moveBack does the same with
        // goPrevious.
        loadUrl("javascript:goNext()");
    }

    public void moveBack() {
        loadUrl("javascript:goPrevious()");
    }

    public void setOnPdfPageChangeListener(OnPdfPageChangeListener onPdfPageChangeListener) {
        this.mOnPdfPageChangeListener = onPdfPageChangeListener;
    }

    public class WebViewJavaScriptInterface {
        @JavascriptInterface
        public void updatePageCounts(int page, int pageCounts) {
            mOnPdfPageChangeListener.onPageChanged(page, pageCounts);
        }
    }

    public interface OnPdfPageChangeListener {
        void onPageChanged(int page, int count);
    }
}
