/*
 * Video call screen built on BaseCallFragment. It creates the view implementation, registers it
 * both as the base view used for snackbars and as the source of its own listener events, and then
 * redraws everything from the engine. updateAll rereads the controlled call and refreshes the
 * caller display, incoming flag, video view visibility and mute state. It runs on view creation,
 * on every call state change, and when the controlled call changes. Both back actions stop the
 * elapsed-time display first. Early incoming video is refreshed while an incoming call is not yet
 * established.
 */
package cz.dorvezo.softphone.call.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.mvxview.BaseCallViewMvx;
import cz.dorvezo.softphone.call.mvxview.VideoCallFragmentViewMvx;
import cz.dorvezo.softphone.call.mvxview.VideoCallFragmentViewMvxImp;
import cz.dorvezo.softphone.call.util.CallUtil;

public class VideoCallFragment extends BaseCallFragment implements VideoCallFragmentViewMvx.Listener {
    public static final String TAG = "VideoCallFragment";

    public static final Log LOG = new Log(VideoCallFragment.class);
    private VideoCallFragmentViewMvx mVideoCallFragmentViewMvx;

    /**
     * Adds back navigation to the base listener. getCallActionListener casts to this type.
     */
    public interface CallActionListener extends BaseCallFragment.CallActionListener {
        void onBackClicked();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mVideoCallFragmentViewMvx = new VideoCallFragmentViewMvxImp(inflater, container);
        // Must run before any snackbar is shown, because showPermissionSnack uses this view.
        setBaseCallViewMvx((BaseCallViewMvx) mVideoCallFragmentViewMvx);
        mVideoCallFragmentViewMvx.registerListener(this);
        updateAll();

        return mVideoCallFragmentViewMvx.getRootView();
    }

    private void updateAll() {
        mControlledCall = GuiCallHandler.getInstance().getControlledCall();
        // Does nothing when there is no controlled call or the view has not been created yet.
        if (mControlledCall != null && mVideoCallFragmentViewMvx != null) {
            Call.State callState = Instance.Calls.getState(mControlledCall);
            // Both ringing and ignored incoming states count as incoming for the view layout.
            boolean incomingCall = (callState == Call.State.IncomingRinging) || (callState == Call.State.IncomingIgnored);
            mVideoCallFragmentViewMvx.updateView(mControlledCall, incomingCall);

            StreamAvailability videoAvailability = Instance.Calls.isVideoAvailable(mControlledCall);
            updateVideoViews(videoAvailability);

            boolean isMuted = Instance.Audio.isMuted();
            changeMuteState(isMuted);
        }
    }

    private void updateVideoViews(StreamAvailability videoAvailability) {
        // INVISIBLE hides a video view but keeps its layout space, unlike GONE.
        updateIncomingVideoViewVisibility(videoAvailability.incoming ? View.VISIBLE : View.INVISIBLE);

        updateOutgoingVideoViewVisibility(videoAvailability.outgoing ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public void onControlledCallChanged(@Nullable CallEvent callEvent, boolean manualChange) {
        // Compared by reference, so a null-to-null change is also skipped.
        if (mControlledCall == callEvent) {
            //only update when the controlled call changed
            return;
        }

        updateAll();
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent callEvent, @NonNull Call.State newState) {
        super.onCallStateChanged(callEvent, newState);
        // The base class first checks permissions on Established, and then the whole view is
        // redrawn for the new state.
        updateAll();
    }

    @Override
    public boolean onBackPressed() {
        mVideoCallFragmentViewMvx.stopCallElapsedTime();
        return super.onBackPressed();
    }

    @Override
    public void onBackClicked() {
        mVideoCallFragmentViewMvx.stopCallElapsedTime();
        getCallActionListener().onBackClicked();
    }

    @Override
    public void setCameraIcon(Drawable drawable) {
        mVideoCallFragmentViewMvx.setCameraDrawable(drawable);
    }

    @Override
    public void onMediaStatusChanged(@NonNull CallEvent callEvent) {
        super.onMediaStatusChanged(callEvent);
        // Repeats the base class check so only the controlled call's events reach the early-media
        // branch.
        if (!updateControlledCall() || callEvent.getEventId() != mControlledCall.getEventId()) {
            return;
        }
        // While an incoming call rings with early media, its video is shown before the call is
        // answered.
        if (callEvent.getDirection() == Event.DIRECTION_INCOMING &&
                Instance.Calls.getState(callEvent) != Call.State.Established &&
                CallUtil.isEarlyMediaAvailable(callEvent)) {
            updateIncomingVideoView(callEvent);
        }
    }

    @Override
    public void changeMuteState(boolean isMuted) {
        // Without microphone access the mute indicator is left unchanged.
        if (!isAudioAvaiable()) {
            return;
        }
        if (mVideoCallFragmentViewMvx != null) {
            mVideoCallFragmentViewMvx.changeMuteState(isMuted);
        }
    }

    public void setCameraDrawable(Drawable cameraDrawable ) {
        if (mVideoCallFragmentViewMvx != null) {
            mVideoCallFragmentViewMvx.setCameraDrawable(cameraDrawable);
        }
    }

    protected void updateIncomingVideoView(CallEvent callEvent) {
        mVideoCallFragmentViewMvx.updateIncomingVideoView(callEvent);
    }

    private void updateOutgoingVideoViewVisibility(int visibility) {
        if (mVideoCallFragmentViewMvx != null) {
            mVideoCallFragmentViewMvx.updateOutgoingVideoViewVisibility(visibility);
        }
    }

    public void updateIncomingVideoViewVisibility(int visibility) {
        if (mVideoCallFragmentViewMvx != null) {
            mVideoCallFragmentViewMvx.updateIncomingVideoViewVisibility(visibility);
        }
    }

    public void setCallActionListener(CallActionListener callActionListener) {
        // Narrows the accepted type so the cast in getCallActionListener holds. The wider base
        // setter is still public, and onBackClicked depends on this one being used.
        super.setCallActionListener(callActionListener);
    }

    private CallActionListener getCallActionListener() {
        // Throws ClassCastException if the listener was set through the base-class setter with a
        // plain BaseCallFragment.CallActionListener.
        return (CallActionListener) mCallActionListener;
    }
}
