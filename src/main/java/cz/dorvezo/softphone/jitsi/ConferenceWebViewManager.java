package cz.dorvezo.softphone.jitsi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.injector.Injector;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.CloudIdHelpers;
import cz.dorvezo.widget.WebView;

/**
 * Owns the Together tab's web view (the conference page), which outlives the tab's views so a conference goes on
 * while the user is elsewhere in the app. The page talks to the app over {@code window.Dorvezo.messageChannel}: the
 * app's end is port1, whose messages reach {@link #INTERFACE_NAME}; the page's requests HELLO, TOKEN and CONFIG are
 * answered through {@link TogetherMessageSender}, JOINING ROOM and LEAVING ROOM tell whether the user is in a room,
 * and a phone call that gets connected meanwhile asks the page to LEAVE ROOM.
 */
public class ConferenceWebViewManager implements CloudIdHelpers.CloudIdConsumer, TogetherWebViewClient.Listener,
        Listeners.OnCallStateChanged {

    private static final Log LOG = new Log(ConferenceWebViewManager.class);

    /** The name of the JavaScript interface that the page's messages reach. */
    static final String INTERFACE_NAME = "DorvezoHost";

    /** Creates the page's message channel, unless the page has one, and hands its messages to the app. */
    private static final String CHANNEL_SCRIPT = "(function() {" +
            "window.Dorvezo = window.Dorvezo || {};" +
            "if (window.Dorvezo.messageChannel) return;" +
            "var channel = new MessageChannel();" +
            "channel.port1.onmessage = function(e) {" +
            " " + INTERFACE_NAME + ".postMessage(typeof e.data === 'string' ? e.data : JSON.stringify(e.data)); };" +
            "window.Dorvezo.messageChannel = channel;" +
            "})();";

    @Nullable private static ConferenceWebViewManager sInstance;
    static {
        // A new application drops the manager, so getInstance builds a fresh one, with its own web
        // view, for it.
        AndroidUtil.onNewApplication(() -> sInstance = null);
    }

    @Nullable private CloudIdHelpers.CloudIdProvider mCloudIdProvider;
    @Nullable private WebView mWebView;
    @Nullable private MutableContextWrapper mContext;
    @Nullable private TogetherMessageSender mSender;
    private boolean mInRoom;

    private ConferenceWebViewManager() {
        Injector.instance().inject(this);
        // Registering here lets onCallStateChanged ask the page to leave its room when a call
        // connects.
        Application.listeners.register(this);
    }

    @MainThread
    @NonNull
    public static ConferenceWebViewManager getInstance() {
        // Only the main thread calls this, so the lazy creation needs no lock.
        if (sInstance == null) {
            sInstance = new ConferenceWebViewManager();
        }
        return sInstance;
    }

    @Override
    public void setProvider(@NonNull CloudIdHelpers.CloudIdProvider provider) {
        mCloudIdProvider = provider;
    }

    /** Shows the conference web view in the parent, creating it and loading the landing page the first time. */
    @MainThread
    public void addLandingPageView(@NonNull FrameLayout parent) {
        WebView webView = getWebView(parent.getContext());
        // Already shown here, so there is nothing to move and the page is not reloaded.
        if (webView.getParent() == parent) {
            return;
        }
        // A view may have only one parent, and addView throws while the view is still in the
        // previous tab's layout.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        parent.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A null URL means nothing has been loaded yet. A page already loaded is kept, so its
        // conference goes on.
        if (webView.getUrl() == null) {
            String url = GuiContext.instance().togetherUrl.get();
            // Without a URL the view stays blank. Since its URL is still null, the next call tries
            // again.
            if (TextUtils.isEmpty(url)) {
                LOG.warning("No Together page to load");
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /** Takes the conference web view out of the parent; the page goes on. */
    @MainThread
    public void removeLandingPageView(@Nullable FrameLayout parent) {
        // The view is removed only from this parent. If it has meanwhile been added to another
        // parent, that one keeps it.
        if (mWebView != null && parent != null && mWebView.getParent() == parent) {
            parent.removeView(mWebView);
        }
    }

    /** Goes back in the page's history; false when there is nowhere to go back to. */
    @MainThread
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /** Whether the page is in a room (between its JOINING ROOM and LEAVING ROOM). */
    @MainThread
    public boolean isInConference() {
        return mInRoom;
    }

    @NonNull
    private WebView getWebView(@NonNull Context context) {
        if (mWebView == null) {
            // The wrapper lets the long-lived view take each new activity's context instead of
            // holding the first one.
            mContext = new MutableContextWrapper(context);
            mWebView = new WebView(mContext);
            // Lets the conference page start audio and video without a tap.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            mWebView.setWebViewClient(new TogetherWebViewClient(this));
            mWebView.setWebChromeClient(new TogetherWebChromeClient());
            // The interface is seen by pages loaded after this call, and the first load comes
            // later, in addLandingPageView.
            mWebView.addJavascriptInterface(new MessageInterface(), INTERFACE_NAME);
        } else if (mContext != null) {
            // The web view lives on; it shows in the activity it is added to now.
            mContext.setBaseContext(context);
        }
        return mWebView;
    }

    @Nullable
    private String getCloudId() {
        // Null until a provider is set. A sender made before then gets a null cloud id.
        return mCloudIdProvider == null ? null : mCloudIdProvider.getCloudId();
    }

    // TogetherWebViewClient.Listener

    @Override
    public void shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        LOG.debug("Together page goes to %s", url);
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        // Every page start resets the room flag and makes a new sender. The cloud id is read now,
        // so one set later is taken up at the next page start.
        mInRoom = false;
        mSender = mWebView == null ? null : new TogetherMessageSender(getCloudId(), mWebView);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        // The script keeps an existing channel. A repeated finish therefore does not replace the
        // port the page already uses.
        view.evaluateJavascript(CHANNEL_SCRIPT, null);
    }

    // Messages

    /** Answers a message of the page (the JSON text it posted on its end of the channel). */
    @MainThread
    void onMessage(@NonNull String text) {
        Json json = Json.parse(text);
        Json.Dict message = json == null ? null : json.asDict();
        Json type = message == null ? null : message.get("type");
        // Anything that is not a JSON object with a string type is logged and dropped.
        if (type == null || type.asString() == null) {
            LOG.warning("Message without a type from the Together page: %s", text);
            return;
        }
        // If no sender was made at page start, one is made now, once a web view exists.
        if (mSender == null && mWebView != null) {
            mSender = new TogetherMessageSender(getCloudId(), mWebView);
        }
        if (mSender == null) {
            return;
        }

        switch (type.asString()) {
            case TogetherMessageSender.MessageType.HELLO:
                mSender.sendHelloResponse(message);
                break;
            case TogetherMessageSender.MessageType.TOKEN:
                mSender.sendTokenRequestResponse(message, GuiContext.instance().ssoToken.get());
                break;
            case TogetherMessageSender.MessageType.CONFIG:
                mSender.sendConfigMessage(message, getPerformanceProfile());
                break;
            case TogetherMessageSender.MessageType.JOINING_ROOM:
                // The flag stays set until LEAVING ROOM arrives or a new page starts.
                mInRoom = true;
                break;
            case TogetherMessageSender.MessageType.LEAVING_ROOM:
                mInRoom = false;
                break;
            default:
                LOG.warning("Unknown message from the Together page: %s", text);
                break;
        }
    }

    /** A low-RAM device is low, one with eight or more cores high, any other mid. */
    @NonNull
    private static TogetherMessageSender.DevicePerformanceProfile getPerformanceProfile() {
        ActivityManager manager = AndroidUtil.getSystemService(ActivityManager.class);
        if (manager != null && manager.isLowRamDevice()) {
            return TogetherMessageSender.DevicePerformanceProfile.LOW;
        }
        // E.g. a device that is not low on RAM is HIGH with 8 cores and MID with 6.
        return Runtime.getRuntime().availableProcessors() >= 8
                ? TogetherMessageSender.DevicePerformanceProfile.HIGH
                : TogetherMessageSender.DevicePerformanceProfile.MID;
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
        // Only a call reaching Established while in a room sends the request. The flag is left to
        // the page's LEAVING ROOM to clear.
        if (state == Call.State.Established && mInRoom && mSender != null) {
            LOG.info("A call got connected: leaving the Together room");
            mSender.sendLeaveRoomRequest();
        }
    }

    /** The page's end of the bridge; JavaScript calls it on a background thread. */
    private class MessageInterface {
        @JavascriptInterface
        public void postMessage(String message) {
            if (message != null) {
                // The message is posted to the main thread, where onMessage and the fields it
                // touches are used. Null messages are dropped.
                AndroidUtil.handler.post(() -> onMessage(message));
            }
        }
    }
}
