/*
 * Decides which in-call overlay service, video or call-activity button, should run and starts or
 * stops it to match. A single lazily created instance listens for call repository, call state and
 * media status events. When a call becomes Established it posts a delayed update and starts
 * tracking activity lifecycle, so resuming CallActivity stops the overlay and pausing it posts
 * another update. When no non-terminal calls remain, the overlay is stopped and lifecycle tracking
 * ends.
 */
package cz.dorvezo.softphone.overlay;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.service.CallActivityButtonService;
import cz.dorvezo.softphone.service.InCallOverlayService;
import cz.dorvezo.softphone.service.VideoService;

public class InCallOverlayManager implements LifecycleListeners.OnActivityPaused, LifecycleListeners.OnActivityResumed, Listeners.OnCallRepositoryChanged, Listeners.OnCallStateChanged, Listeners.OnMediaStatusChanged {

    private static final Log LOG = new Log(InCallOverlayManager.class);
    private static InCallOverlayManager sInstance;

    static {
        // Dropping the instance on a new application makes the next getInstance build a fresh one
        // that registers with the new Application's listeners.
        AndroidUtil.onNewApplication(() -> sInstance = null);
    }

    /**
     * Null means no overlay is recorded as running, and stopService then does nothing; the field
     * is only a record and is not checked against the system.
     */
    @Nullable private Class<? extends InCallOverlayService> mServiceRunning;
    /**
     * Suppression flag read by shouldShowOverlay and postShowOverlayMsg and cleared by
     * postShowOverlayMessage.
     */
    private boolean mIsDoNotShowOverlay;

    private InCallOverlayManager() {
        stopService();
        Application.listeners.register(this);
    }

    public static void initialize() {
        if (sInstance == null)
            sInstance = new InCallOverlayManager();
    }

    public static InCallOverlayManager getInstance() {
        initialize();

        return sInstance;
    }

    @Override
    public void onCallRepositoryChanged() {
        // No ongoing calls left, so the overlay goes away and activity tracking stops until the
        // next Established call registers it again.
        if (Instance.Calls.getNonTerminalCount() == 0)
        {
            stopService();
            unregisterLifecycleCallback();
        }
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {

        if (state == Call.State.Established) {
            postShowOverlayMsg();
            registerLifecycleCallback();
        }
    }

    @Override
    public void onMediaStatusChanged(@NonNull CallEvent event) {

        updateActiveOverlay();
    }

    private void stopService() {

        if (mServiceRunning == null)
            return;

        Context context = AndroidUtil.getContext();
        // Both overlay services are stopped whichever one is recorded, so an out-of-date record
        // still leaves neither running.
        context.stopService(new Intent(context, VideoService.class));
        context.stopService(new Intent(context, CallActivityButtonService.class));
        mServiceRunning = null;
    }

    private boolean shouldShowOverlay() {
        // No overlay without an ongoing call or when it was explicitly suppressed
        if (Instance.Calls.getNonTerminalCount() == 0 || mIsDoNotShowOverlay)
        {
            return false;
        }

        // With no CallActivity at all, nothing on screen shows the call, so the overlay is wanted.
        CallActivity callActivity = Activity.getLast(CallActivity.class);
        if (callActivity == null)
        {
            return true;
        }

        // A resumed CallActivity hides the overlay unless that activity itself asks for it.
        return !callActivity.isActivityResumed() || callActivity.shouldShowOverlay();
    }

    private Class<? extends InCallOverlayService> getCorrectService() {

        if (!shouldShowOverlay()) {
            return null;
        }

        // Video has priority: with video available and the button integration also enabled,
        // VideoService wins.
        if (shouldShowVideoOverlay()) {
            return VideoService.class;
        }

        if (shouldShowButtonOverlay()) {
            return CallActivityButtonService.class;
        }

        return null;
    }

    public void updateActiveOverlay() {

        // A null result means no overlay, so the stop below runs and the start is skipped.
        Class<? extends InCallOverlayService> serviceToStart = getCorrectService();
        // The current service is always stopped and then started again, even when the chosen class
        // is unchanged.
        stopService();
        startService(serviceToStart);
    }

    private void startService(Class<? extends InCallOverlayService> service) {

        if (service == null)
            return;

        Application context = Application.instance();
        context.startService(new Intent(context, service));
        mServiceRunning = service;
    }

    private boolean shouldShowVideoOverlay() {

        CallEvent callEvent = getControlledEvent();
        if (callEvent == null)
            return false;

        // Without the CAMERA permission no video overlay is shown, and the choice falls through to
        // the button check.
        if (!AndroidUtil.checkPermission(android.Manifest.permission.CAMERA))
            return false;

        StreamAvailability streamAvailability = Instance.Calls.isVideoAvailable(callEvent);
        // Video in either direction is enough: incoming only or outgoing only both count.
        return streamAvailability.incoming || streamAvailability.outgoing;
    }

    private boolean shouldShowButtonOverlay() {
        return AndroidUtil.isSystemManagedCallIntegrationEnabled();
    }

    private void registerLifecycleCallback() {
        // Calls reaching Established more than once would otherwise register this listener
        // repeatedly.
        if (LifecycleTracker.getInstance().isAlreadyRegistered(this)) {
            return;
        }

        LifecycleTracker.getInstance().registerLifecycleListener(this);
    }

    private void unregisterLifecycleCallback() {
        LifecycleTracker.getInstance().unregisterLifecycleListener(this);
    }

    private void postShowOverlayMsg() {

        // The flag is only checked when posting; updateActiveOverlay checks it again through
        // shouldShowOverlay after the delay.
        if (mIsDoNotShowOverlay)
            return;

        // Update the overlay with a short delay
        AndroidUtil.handler.postDelayed(this::updateActiveOverlay, 200);
    }

    @Override
    public void onActivityResumed(android.app.Activity activity) {

        if (activity instanceof CallActivity)
        {
            stopService();
        }
    }

    @Override
    public void onActivityPaused(android.app.Activity activity) {

        if (activity instanceof CallActivity)
        {
            postShowOverlayMsg();
        }
    }

    @Nullable
    private CallEvent getControlledEvent() {

        return GuiCallHandler.getInstance().getControlledCall();
    }

    public void postShowOverlayMessage() {
        // The flag is cleared first, otherwise postShowOverlayMsg would return without posting.
        setDoNotShowOverlay(false);
        postShowOverlayMsg();
    }

    public void setServiceRunning(Class<? extends InCallOverlayService> serviceClazz) {
        // Only updates the record; no service is started or stopped here.
        mServiceRunning = serviceClazz;
    }

    public void setDoNotShowOverlay(boolean isDoNotShowOverlay) {
        mIsDoNotShowOverlay = isDoNotShowOverlay;
    }
}
