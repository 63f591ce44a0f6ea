/*
 * Hosts a WebView beside a progress view and wires it to a BrowserClient for navigation,
 * certificate prompts and page events, and to a ChromeClientHandler for child windows, activity
 * starts and fullscreen views. While a page loads the progress view replaces the WebView, and each
 * finished page gets the QR-code script injected. When the error page is showing and the network
 * returns after having been None, the Listener is asked to load the base URL; a press held past
 * the tap timeout while mNoInternetConnection is set does the same. Downloads go to the system
 * DownloadManager after a storage permission request. A lifecycle owner, once set, enables
 * fullscreen video, pauses media on pause and unregisters listeners on destroy.
 */
package cz.dorvezo.broswer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.qrcode.QRCodeUtils;
import cz.dorvezo.qrcode.QrScannerInterface;
import cz.dorvezo.util.ChromeClientHandler;
import cz.dorvezo.util.DOMPlayer;
import cz.dorvezo.util.FullScreenFragment;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.List;

public class BrowserView extends LinearLayout implements Listeners.OnNetworkChangeDetected,
        BrowserClient.SSLErrorHandler, BrowserClient.OnPageChangeListener, LifecycleEventObserver {

    private static final Log LOG = new Log(BrowserView.class);
    protected WebView mWebView;
    private View mProgressView;
    /**
     * Child window WebView and its Dialog, created in onCreateWindow; mIsChildShown makes
     * handleBackPressed close the child before navigating the main view.
     */
    WebView mNewWebView;
    boolean mIsChildShown;
    /**
     * Starts false; read when a press is released to decide whether to ask the listener to load
     * the base URL.
     */
    boolean mNoInternetConnection = false;
    private BrowserClient.Api21 mBrowserClient;
    private ChromeClientHandler mChromeClientHandler;
    private AlertDialog mDialog;
    private Network mLastNetwork;
    LifecycleOwner mLifecycleOwner;
    FullScreenFragment.FullScreenInterface mFullScreenInterface;
    Dialog mChildView;
    /**
     * Time of the last ACTION_DOWN on the WebView, used to measure how long a press lasted.
     */
    private long mTimeTouched;

    public BrowserView(Context context) {
        this(context, null);
    }

    /**
     * A field initializer, so it is assigned before the constructor body passes it to
     * ChromeClientHandler.
     */
    ChromeClientHandler.ClientHandlerListener mClientHandlerListener = new ChromeClientHandler.ClientHandlerListener() {
        @Override
        public void onStartActivityForResult(Intent intent, int requestCode) {
            if (mListener != null) {
                mListener.onStartActivity(intent, requestCode);
            }
        }

        // Builds a WebView with JavaScript and multi-window support and its own BrowserClient,
        // shows it in a Dialog, and hands it back through the WebViewTransport in resultMsg;
        // sendToTarget lets WebView load the pop-up's content into it. Only one child is tracked,
        // so a later pop-up replaces mNewWebView and mChildView.
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            view.getHitTestResult();

            // Create the new WebView that will represent the Child window
            final Context context = view.getContext();
            mNewWebView = new WebView(context);

            WebSettings settings = mNewWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportMultipleWindows(true);

            // Set the BrowserClient for the Child view so that links on the page
            // are handled by the Child view itself
            final BrowserClient.Api21 browserClient = BrowserClient.create(context);

            // The child client gets no SSL handler, page listener or URL callback, so certificate
            // errors there use the default handling.
            mNewWebView.setWebViewClient(browserClient);
            // Set the dialog that represents the Child window
            mChildView = new Dialog(context) {
                // Back navigates inside the child first; only at its first page does it clear the
                // flag and let the dialog close.
                @Override
                public void onBackPressed() {
                    if (mNewWebView.canGoBack()) {
                        mNewWebView.goBack();
                    } else {
                        mIsChildShown = false;
                        super.onBackPressed();
                    }
                }
            };

            mChildView.setContentView(mNewWebView);
            mChildView.show();
            // Tell the browser that the Child window was created
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mNewWebView);

            resultMsg.sendToTarget();
            mIsChildShown = true;
            return true;
        }

        // Needs the owner from setLifecycleOwner; without one the request is ignored. When
        // fullscreen closes, the WebView is resumed and DOMPlayer.play is called with "video" and
        // 0.
        @Override
        public void onShowCustomView(View view) {

            if(mLifecycleOwner == null) {
                return;
            }

            mFullScreenInterface = FullScreenFragment.getFullScreen();
            mFullScreenInterface.showFullScreen(view, mLifecycleOwner, () -> {
                // Callback used on fullscreen view close.
                mWebView.onResume();
                mWebPlayer.play("video", 0);
            });
        }

        // Clearing the reference makes a repeated hide do nothing.
        @Override
        public void onHideCustomView() {
            if(mFullScreenInterface == null) {
                return;
            }

            mFullScreenInterface.closeFullScreen();
            mFullScreenInterface = null;
        }
    };
    DOMPlayer mWebPlayer;

    /**
     * Registers for network changes before the WebView is set up; the matching unregister runs on
     * the ON_DESTROY event of the owner given to setLifecycleOwner.
     */
    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.browser_view, this);

        Application.listeners.register(this);

        mWebView = (WebView)findViewById(R.id.webView);
        mProgressView = findViewById(R.id.progress_view);

        mBrowserClient = BrowserClient.create(context);
        mBrowserClient.setSslErrorHandler(this);
        mBrowserClient.setOnPageChangeListener(this);
        mWebView.setWebViewClient(mBrowserClient);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mChromeClientHandler =  new ChromeClientHandler(mClientHandlerListener);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setWebChromeClient(mChromeClientHandler.getWebChromeClient());
        mWebPlayer = new DOMPlayer(mWebView);

        BrowserView browserView = this;
        // A release within the tap timeout is ignored; if the timeout were 100 ms, a 50 ms tap is
        // skipped while a 300 ms press goes on to the mNoInternetConnection check. Returning false
        // leaves the event to the WebView, so scrolling and link taps still work.
        mWebView.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    browserView.mTimeTouched = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_UP:
                    final long timeDifference = System.currentTimeMillis() - browserView.mTimeTouched;

                    if (timeDifference < ViewConfiguration.getTapTimeout()) {
                        break;
                    }

                    if (!browserView.mNoInternetConnection) {
                        break;
                    }

                    if (browserView.mListener != null) {
                        browserView.mListener.onLoadBaseURL();
                    }

                    break;
            }

            return false;
        });

        // The download starts from the permission callback whatever the result, since the lambda
        // ignores it.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE).request((permissions, result) -> {
                download(url, contentDisposition, mimetype, context);
            });
        });
    }

    private void download(String url, String contentDisposition, String mimetype, Context context) {

        if (url.startsWith("blob:")) {
            url = url.replaceFirst("blob:", "");
        }

        final Uri uri = Uri.parse(url);
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);

            String[] parts = contentDisposition.split(";");
            String filename = "";
            for(String part : parts) {
                if(part.trim().startsWith("filename=")) {
                    filename = fileNameOnly(part.trim().split("=")[1].replace("\"", ""));
                    break;
                }
            }

            if (TextUtils.isEmpty(filename)) {
                filename = fileNameOnly(uri.getLastPathSegment());
            }
            if (TextUtils.isEmpty(filename)) {
                filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            }

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);

            Toast.makeText(context, context.getString(R.string.downloading_file, filename), Toast.LENGTH_LONG).show();

        } catch (IllegalArgumentException e) {
            Toast.makeText(context, context.getString(R.string.error_downloading_file), Toast.LENGTH_LONG).show();
            LOG.error("Cannot download “%s”: %s", uri, e);
        }
    }

    /**
     * Drops any directory part and maps . and .. to empty so the caller moves on to the next
     * fallback; null stays null, which TextUtils.isEmpty also treats as empty.
     */
    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        final String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * Enables fullscreen video, pause and destroy handling, and exposes a QrScannerInterface
     * returning this owner to page JavaScript as softphoneJsInterface.
     */
    public void setLifecycleOwner(LifecycleOwner owner){
        this.mLifecycleOwner = owner;
        mLifecycleOwner.getLifecycle().addObserver(this);
        mWebView.addJavascriptInterface((QrScannerInterface) ()->owner, "softphoneJsInterface");
    }

    /**
     * Asks for the base URL only when the error page is showing and the previous network was None.
     * The network is stored afterwards, so the check always compares with the state before this
     * change; mLastNetwork starts null, so the first event never triggers a load.
     */
    @Override
    public void onNetworkChangeDetected(@NonNull Network network) {

        if (mWebView != null && mWebView.getUrl() != null && mWebView.getUrl().contains(BrowserClient.ERROR_PAGE_STARTS_WITH) && mLastNetwork == Network.None) {
            if (mListener != null) {
                mListener.onLoadBaseURL();
            }
        }

        mLastNetwork = network;
    }

    /**
     * Shows the progress view in place of the WebView until onPageFinished.
     */
    @Override
    public void onPageStarted() {
        updateViewVisibility(false);
    }

    /**
     * Runs for every finished page, the error page included.
     */
    @Override
    public void onPageFinished() {
        QRCodeUtils.injectSoftphoneScript(mWebView);
        updateViewVisibility(true);
    }

    /**
     * Returns false when the listener reports an available container, so BrowserClient falls back
     * to default handling. Otherwise any earlier certificate dialog is dismissed and a new one
     * asks the user; the chosen button calls cancel or proceed, and true skips the default
     * handling.
     */
    @Override
    public boolean onSslErrorReceived(@NonNull SslErrorHandler handler, @NonNull SslError error) {

        if (mListener != null && mListener.isContainerAvailable()) {
            return false;
        }

        if (mDialog != null) {
            mDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setNegativeButton(R.string.certificate_invalid_abort, ((dialog, which) -> {
            dialog.dismiss();
            handler.cancel();
        }));

        builder.setPositiveButton(R.string.certificate_invalid_trust, ((dialog, which) -> {
            dialog.dismiss();
            handler.proceed();
        }));

        builder.setTitle(R.string.certificate_invalid_title);

        builder.setMessage(AndroidUtil.getString(R.string.certificate_invalid, error.getUrl()));

        mDialog = builder.create();
        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();

        return true;
    }

    /**
     * Uses the child from onCreateWindow; handleBackPressed calls it only while mIsChildShown is
     * true.
     */
    private void closeChild() {
        mIsChildShown = false;
        mNewWebView.setVisibility(GONE);
        mChildView.dismiss();
    }

    /**
     * true shows the WebView and hides the progress view; false does the opposite.
     */
    private void updateViewVisibility(boolean webViewCondition) {
        mWebView.setVisibility(webViewCondition ? VISIBLE : GONE);
        mProgressView.setVisibility(webViewCondition ? GONE : VISIBLE);
    }

    public void setUrlLoadingCallback(BrowserClient.UrlLoadingCallback urlLoadingCallback) {
        mBrowserClient.setUrlLoadingCallback(urlLoadingCallback);
    }

    /**
     * An open child window closes first, then the main WebView goes back; false means the caller
     * handles back itself.
     */
    public boolean handleBackPressed() {

        if (isChildShown()) {
            closeChild();
            return true;
        }

        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return false;
    }

    /**
     * A successful result with a qrcode list sends its first entry to the WebView through
     * QRCodeUtils; the result then goes to ChromeClientHandler in every case, so it can handle its
     * own request codes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            List<String> qrcodes = data.getStringArrayListExtra("qrcode");
            if (qrcodes != null) {
                QRCodeUtils.handleUrl(mWebView, qrcodes.get(0));
            }
        }

        if (mChromeClientHandler != null) {
            mChromeClientHandler.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Null or empty URLs are ignored.
     */
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    public boolean isChildShown() {
        return mIsChildShown;
    }

    Listener mListener;

    /**
     * Implemented by the host: onLoadBaseURL is called on network return or a held press,
     * isContainerAvailable decides whether certificate errors are prompted here, and
     * onStartActivity starts activities for the chrome client.
     */
    public interface Listener {
        void onLoadBaseURL();

        boolean isContainerAvailable();

        void onStartActivity(Intent intent, int requestCode);
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * On pause active media playback stops; on destroy the network listener registration made in
     * the constructor is removed and this observer detaches.
     */
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {

        switch (event){

            case ON_PAUSE:
                mWebPlayer.pauseActivePlayback();
                break;
            case ON_DESTROY:
                Application.listeners.unregister(this);
                source.getLifecycle().removeObserver(this);
                break;
        }
    }
}
