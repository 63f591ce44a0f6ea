package cz.dorvezo.softphone.call.mvxview;

import cz.dorvezo.common.viewmvx.ViewMvx;

/**
 * What the audio and the video call screens share: the buttons of a call and room for a snack bar.
 */
public interface BaseCallViewMvx extends ViewMvx
{
    /**
     * Receives the taps on the call buttons that both call screens share.
     */
    interface Listener
    {
        void onHangupClicked();

        void onCameraClicked();

        void onMuteClicked();

        void onAnswerClicked();

        void onAnswerVideoClicked();

        void onRejectClicked();
    }

    /** Makes the bottom controls move up while a snack bar shows. */
    void prepareLayoutForSnackBar();
}
