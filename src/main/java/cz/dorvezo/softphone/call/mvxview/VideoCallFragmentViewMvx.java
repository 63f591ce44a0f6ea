/*
 * Declares the operations a video-call screen exposes: showing or hiding both video previews, the
 * remote number and title, the elapsed-time counter, and camera and mute icons. Back presses are
 * reported through its listener type.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.libsoftphone.event.CallEvent;

public interface VideoCallFragmentViewMvx extends ObservableViewMvx<VideoCallFragmentViewMvx.Listener> {

    void updateOutgoingVideoViewVisibility(int visibility);

    void updateIncomingVideoViewVisibility(int visibility);

    void updateIncomingVideoView(CallEvent event);

    void setNumber(String number);

    void setTitle(String name);

    void startCallElapsedTime(long callStartTime);

    void stopCallElapsedTime();

    void setCameraDrawable(Drawable drawable);

    void setMuteDrawable(int drawableId);

    void changeMuteState(boolean isMuted);

    /**
     * When dismiss is true the call is shown as ending. Otherwise it is shown as active.
     */
    void updateView(@NonNull CallEvent call, boolean dismiss);

    /**
     * Extends the base call listener with one extra callback, for the top bar's back control.
     */
    interface Listener extends BaseCallViewMvx.Listener {

        void onBackClicked();
    }

}
