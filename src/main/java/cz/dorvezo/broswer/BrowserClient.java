/*
 * Supplies the WebViewClient for the in-app browser. create picks Api23 on Android M and later,
 * which reports errors through the request-based callback and drops subframe failures, and Api21
 * otherwise. Api21 loads http(s) links in the same WebView, passes other schemes to Util.openUrl,
 * lets a registered SSLErrorHandler decide certificate failures, and replaces failed loads with a
 * themed local error page loaded as data. Page start and finish go to an OnPageChangeListener, a
 * progress dialog is shown only while the static visibility flag is set, and browser.js is
 * evaluated after each finished page.
 */
package cz.dorvezo.broswer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Conversions;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.IOException;

public class BrowserClient extends WebViewClient {

    private static final Log LOG = new Log(BrowserClient.class);

    /**
     * Shared by every client instance and set by either static setter; while false, onPageStarted
     * opens no progress dialog.
     */
    private static boolean mIsBrowserVisibile;

    /**
     * loadErrorPage looks the error page up through Theme under the html path with this base name,
     * trying each listed extension.
     */
    public static final String LOCAL_ERROR_FILENAME = "browser_tab_web_error";
    public static final File PATH_ERROR_LOCAL = new File("html");
    public static final String[] ERROR_LOCAL_FORMATS = {"htm", "html"};

    public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";

    /**
     * This is indicator used in local html file.
     */
    public static final String ERROR_CUSTOM_MESSAGE = "%@";
    /**
     * Prefix of the URL a page gets when loaded with loadData; onPageFinished and BrowserView test
     * for it with contains to tell the local error page from a real page.
     */
    public static final String ERROR_PAGE_STARTS_WITH = "data:text/html;";

    public static void setBrowserVisibile(boolean browserVisibile) {
        mIsBrowserVisibile = browserVisibile;
    }

    public static void setIsBrowserVisibile(boolean browserVisibile) {
        mIsBrowserVisibile = browserVisibile;
    }

    /**
     * Chooses the implementation by the running SDK level. The return type is Api21, so callers
     * treat both the same way.
     */
    @NonNull
    public static Api21 create(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return new Api23(context);

        } else {

            return new Api21(context);
        }
    }

    /**
     * Returns true when it has taken over the handler and will call proceed or cancel itself;
     * false lets the default WebViewClient handling run, which cancels the load.
     */
    interface SSLErrorHandler {
        boolean onSslErrorReceived(SslErrorHandler handler, SslError error);
    }

    public interface OnPageChangeListener {
        void onPageStarted();

        void onPageFinished();
    }

    @TargetApi(23)
    public static class Api23 extends Api21 {

        public Api23(@NonNull Context context) {
            super(context);
        }

        /**
         * Only main-frame failures load the error page; a failed subresource such as an image is
         * logged and dropped. A main-frame error with a null or empty description is never
         * ignorable, so it still shows the error page.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            final CharSequence description = error.getDescription();
            final String message = description != null ? description.toString() : null;

            if (!request.isForMainFrame() || (!TextUtils.isEmpty(message) && shouldIgnorePageError(view, message))) {
                LOG.warning("Ignoring error \"%s\" while loading %s", message, request.getUrl());
                return;
            }

            loadErrorPage(view);
        }
    }

    public static class Api21 extends BrowserClient {

        @NonNull
        protected final Context mContext;

        private SSLErrorHandler mSslErrorHandler;
        private OnPageChangeListener mOnPageChangeListener;
        /**
         * Consulted first in shouldOverrideUrlLoading; when it returns true, no further handling
         * happens.
         */
        UrlLoadingCallback mUrlLoadingCallback;

        /**
         * JavaScript from the "browser.js" asset, evaluated in each page after it finishes loading.
         */
        private final String mJavascript;

        private Handler mErrorDelay;

        /**
         * flag that indicates if page was loaded correctly or we're on local error page
         */
        private boolean mIsPageLoadedSuccessfully;

        /**
         * Created in onPageStarted, dismissed and set to null in onPageFinished; while non-null,
         * no second dialog is opened.
         */
        protected android.app.ProgressDialog mLoading;

        /**
         * Reads browser.js once per client. If the asset cannot be read, mJavascript stays null
         * and onPageFinished skips evaluation.
         */
        public Api21(@NonNull Context context) {
            mContext = context;

            String javascript = null;
            try {
                javascript = Conversions.toString(context.getAssets().open("browser.js"));
            } catch (IOException e) {
                LOG.fail("Failed to read browser JavaScript: %s", e);
            }

            mJavascript = javascript;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mUrlLoadingCallback != null && mUrlLoadingCallback.shouldOverrideUrlLoading(url)) {
                return true;
            }

            if (url.startsWith("http") || url.startsWith("https")){
                view.loadUrl(url);
                return true;

            } else if (url.startsWith("newtab")) {
                Util.openUrl(mContext, url.substring(7));
            } else {
                Util.openUrl(mContext, url);
            }

            // returns true if we are handling URL, false if we return URL back to webview
            return true;
        }

        /**
         * Falls back to the default handling when no handler is set or the handler declines.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (mSslErrorHandler == null || !mSslErrorHandler.onSslErrorReceived(handler, error)) {
                super.onReceivedSslError(view, handler, error);
            }
        }

        /**
         * On Api21 instances this deprecated callback carries no frame information, so every error
         * that is not ignored replaces the whole page.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);

            if (shouldIgnorePageError(view, description)) {
                LOG.warning("Ignoring error \"%s\" while loading %s", description, failingUrl);
                return;
            }

            loadErrorPage(view);
        }

        /**
         * Example: net::ERR_CACHE_MISS with cache mode LOAD_DEFAULT returns true, while the same
         * error under LOAD_CACHE_ELSE_NETWORK returns false and the error page is shown.
         */
        protected boolean shouldIgnorePageError(WebView view, String description) {
            // A cache miss is not treated as an error while the WebView uses the default cache mode.
            return !TextUtils.isEmpty(description) &&
                    description.equals("net::ERR_CACHE_MISS") &&
                    view != null &&
                    view.getSettings().getCacheMode() == WebSettings.LOAD_DEFAULT;
        }

        /**
         * The listener is notified even when no dialog is shown. The dialog is cancelable, so the
         * user can close it before the page finishes.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageStarted();
            }

            if (mLoading == null) {
                if (!mIsBrowserVisibile)
                    return;

                mLoading = android.app.ProgressDialog.show(mContext, null, Util.getFontSpannableString(mContext.getString(R.string.loading)), true, true);
            }
        }


        /**
         * Order matters: history is cleared using the flag left by the previous load (false after
         * loadErrorPage) before the flag is recomputed, so the error page finishing clears the
         * entry of the failed load.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clear history of the failing page
            if(!mIsPageLoadedSuccessfully) {
                view.clearHistory();
            }

            // if we loaded data server URL we are not on error page
            mIsPageLoadedSuccessfully = !url.contains(ERROR_PAGE_STARTS_WITH);

            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageFinished();
            }

            // Any exception from dismissing is printed and swallowed, so the script below still
            // runs; in that case mLoading keeps its value.
            try {
                if(mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                    mLoading = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mJavascript != null) {
                view.evaluateJavascript(mJavascript, null);
            }
        }

        /**
         * Stops the current load, then loads the themed HTML as data, so its URL starts with
         * ERROR_PAGE_STARTS_WITH. Each %@ marker becomes the themed error message. When the theme
         * has no such file nothing is loaded, but the page is still marked failed and the toast
         * still appears.
         */
        protected void loadErrorPage(WebView webView) {
            // load local error page
            webView.stopLoading();
            // get whole file from resource
            String errorHtml = Conversions.toString(Theme.instance().open(PATH_ERROR_LOCAL, LOCAL_ERROR_FILENAME, ERROR_LOCAL_FORMATS));

            if (errorHtml != null) {
                // replace content of html
                String data;
                if (errorHtml.contains(ERROR_CUSTOM_MESSAGE)) {
                    data = errorHtml.replace(ERROR_CUSTOM_MESSAGE, Theme.getString("@login_registration_error_message"));
                } else {
                    data = errorHtml;
                }
                webView.loadData(data, "text/html; charset=utf-8", "UTF-8");
            }

            // Makes the next onPageFinished clear history.
            mIsPageLoadedSuccessfully = false;

            // show failure popup
            Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
        }

        public void setSslErrorHandler(SSLErrorHandler sslErrorHandler) {
            this.mSslErrorHandler = sslErrorHandler;
        }

        public void setOnPageChangeListener(OnPageChangeListener OnPageChangeListener) {
            this.mOnPageChangeListener = OnPageChangeListener;
        }

        public void setUrlLoadingCallback(UrlLoadingCallback urlLoadingCallback) {
            this.mUrlLoadingCallback = urlLoadingCallback;
        }
    }

    public interface UrlLoadingCallback {
        boolean shouldOverrideUrlLoading(@NonNull String url);
    }

    private BrowserClient() {
    }
}
