/*
 * Defines the contract between the in-call screen and the code that drives it. The nested Listener
 * carries user actions from the screen to the controller: call control buttons, ZRTP and security
 * prompts, keypad touches and DTMF commands. The outer methods let the controller push call state
 * into the screen, such as elapsed time, hold and mute state, audio route, statistics and security
 * status. A controller registers as an observer, then both calls these methods and receives the
 * callbacks.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;

public interface CallFragmentViewMvx extends ObservableViewMvx<CallFragmentViewMvx.Listener>
{
    interface Listener extends BaseCallViewMvx.Listener
    {
        void onJoinClicked();

        void onAddCallClicked();

        void onAttTransferClicked();

        void onRecordClicked();

        void onHoldClicked();

        void onSplitClicked();

        void onTransferClicked();

        void onCommandsButtonClicked();

        void onActionClicked(Action action);

        void executeDtmfAndClear(boolean clearDigits);

        void onViewClickListener();

        void onCallInfoClicked();

        void onIgnoreClicked();

        void onRetryClicked();

        void onCloseClicked();

        void onSwitchClicked();

        void onForwardClicked();

        void onVerifiedClicked();

        void onToggleEnrollmentClicked();

        void onDismissClicked();

        void onAttendedTransferClicked();

        void onCancelTransferClicked();

        void onZrtpClicked();

        void onSpeakerClicked();

        void onFullScreenClicked();

        void onCrmInfoClicked();

        void onSecureInfoClicked();

        /**
         * In the implementation, a touch down is paired with onKeypadKeyTouchUp on both release
         * and cancel. The key is the first character of the pressed view's tag.
         */
        void onKeypadKeyTouchDown(char key);

        void onKeypadKeyTouchUp();

        void onKeypadKeyClicked(char key);

        /**
         * Sent only after the DTMF view's own text has been cleared by its cross button.
         */
        void onClearDtmfDigits();
    }

    /**
     * Returns true when the back press was consumed; the implementation does this only by hiding a
     * visible keypad.
     */
    boolean onBackClicked();

    void startCallElapsedTime(long duration);

    void stopCallElapsedTime();

    void setUserImageDrawable(Drawable drawable);

    void changeMuteState(boolean on);

    boolean isPartyVerified();

    void setPartyVerified(boolean verified);

    void updateCallInfo(@NonNull CallInfo callInfo);

    void updateControls(CallFunctions functions);

    void hideZrtpViews();

    void hideSecurityLockViews();

    void hideKeypad();

    void showZrtpGui(CallEvent event, SecurityStatus securityStatus);

    void animateCallControlsView();

    void onRateReceived(String rate);

    void setDtmfViewText(String text);

    boolean isInKeypad();

    void showDtmfButtons();

    /**
     * For the control buttons, a null or empty string means not on hold; the string itself is
     * passed on to the top view.
     */
    void changeHoldState(String holdState);

    void setCallControlsViewVisibility(int visibility);

    void setCallAudioRouteIcon(AudioRoute audioRoute);

    void updateAudioEnergyBars(float inValue, float outValue);

    void hideAudioEnergyBars();

    void startRecordButtonAnimation();

    void stopRecordButtonAnimation();

    void updateStats(Call.Statistics stats);

    void setVideoActionDrawable(Drawable drawable);

    void adjustViewHeight(boolean isOutgoing, boolean adjustHeight);

    void updateFullScreenVideoButtonVisibility(boolean show);

    void animateCallActionsView(boolean show);
    
    void onSasVerified(String sas, boolean verified);

    void handleSecurity(SecurityStatus securityStatus, boolean showWarning);

    void showSecureInfo(@Nullable String accessCode, boolean enable, boolean showQrCode);

    /**
     * Passing true removes the keypad touch-down and touch-up reporting; false installs it.
     */
    void registerKeypadTouchListener(boolean disable);
}
