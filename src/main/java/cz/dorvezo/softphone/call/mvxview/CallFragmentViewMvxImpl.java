/*
 * Implements the full in-call screen. It inflates one layout, wires the top view, bottom sheet,
 * paged call controls, keypad and DTMF display, and listens to all of them. Each widget callback
 * is relayed to every registered CallFragmentViewMvx.Listener, while controller calls are routed
 * to the widget that owns that part of the screen. Most state lives in the widgets; this class
 * keeps scratch rectangles and a margin for a layout fix. With full call control and several
 * action buttons, that fix shrinks the call controls once layout settles if the DTMF command
 * button overlaps the end call button.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.call.widget.BottomSheetControlsView;
import cz.dorvezo.softphone.call.widget.CallActionsView;
import cz.dorvezo.softphone.call.widget.CallControlsView;
import cz.dorvezo.softphone.call.widget.CallInfoView;
import cz.dorvezo.softphone.call.widget.DtmfView;
import cz.dorvezo.softphone.call.widget.KeypadView;
import cz.dorvezo.softphone.call.widget.TopView;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Units;

public class CallFragmentViewMvxImpl
    extends BaseCallViewMvxImpl<CallFragmentViewMvx.Listener>
    implements CallFragmentViewMvx, CallControlsView.CallControlListener, BottomSheetControlsView.OnClickListener,
    CallActionsView.CallActionsListener, CallInfoView.OnSecureInfoClickListener
{
    /**
     * Debounces layout passes: each pass cancels the pending check and reposts it 80 ms later, so
     * the check runs only after layout has been quiet that long. The field is read when a pass
     * happens, so mRunnable must be assigned before this listener is registered.
     */
    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            AndroidUtil.handler.removeCallbacks(mRunnable);
            AndroidUtil.handler.postDelayed(mRunnable, 80);
        }
    };
    /**
     * Overlap check built in the constructor. It unregisters the layout listener on its first run,
     * so it runs at most once per registration.
     */
    Runnable mRunnable;

    private CallControlsView mCallControlsView;
    private KeypadView mKeypadView;
    private DtmfView mDtmfView;
    private BottomSheetControlsView mBottomSheetControlsView;
    private TopView mTopView;
    /**
     * Scratch rectangles reused by the overlap check; they are filled in place on each run.
     */
    private Rect mEndCallViewRect;
    private Rect mDtmfViewRect;
    private Rect mControlsParentViewRect;
    /**
     * Pixel gap subtracted from the room above the overlap when computing the shrink ratio; set
     * from 5 dp.
     */
    private int mExtraMargin;

    public CallFragmentViewMvxImpl(
            @NonNull LayoutInflater layoutInflater,
            @NonNull ViewGroup container,
            boolean disabledTouchListener
    )
    {
        super(layoutInflater, container, R.layout.call_screen_layout);

        // Shrinks the call controls when the DTMF command button would overlap the end call button
        mRunnable = () -> {
            // Removing the listener first means the resize below, which causes another layout,
            // does not schedule the check again.
            mCallControlsView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            // The command button is made visible before measuring, so its location reflects where
            // it will actually be drawn.
            mCallControlsView.setDtmfCommandButtonVisibility(View.VISIBLE);
            calculateEndCallButtonLocation(mEndCallViewRect);
            mCallControlsView.calculateDtmfCommandButtonLocation(mDtmfViewRect);
            // Rect.intersect both tests and overwrites mEndCallViewRect with the overlapping area,
            // so the top used below is the top of the overlap, not of the whole button.
            if (mEndCallViewRect.intersect(mDtmfViewRect))
            {
                mCallControlsView.getGlobalVisibleRect(mControlsParentViewRect);
                int parentViewHeight = mControlsParentViewRect.bottom - mControlsParentViewRect.top;
                int internalMargins = mEndCallViewRect.top - mControlsParentViewRect.top - mExtraMargin;
                // Scales by the ratio of the room above the overlap to the controls' height.
                // Example: controls spanning 1000 to 1600 give a height of 600; an overlap top at
                // 1500 and a 15 px margin give 1500 - 1000 - 15 = 485, so the factor is 485 / 600,
                // about 0.81.
                mCallControlsView.adjustViewsDimensions((float) internalMargins / parentViewHeight);
            }
        };

        mCallControlsView = findViewById(R.id.call_controls);
        mKeypadView = findViewById(R.id.call_keypad_view);
        mDtmfView = findViewById(R.id.dtmf_view);
        mBottomSheetControlsView = findViewById(R.id.bottom_sheet_layout);
        mTopView = findViewById(R.id.top_view);
        // The top view's click handlers and the bottom sheet route through this class, so all
        // widget input reaches listeners the same way.
        mTopView.setOnCallInfoClickListener(v -> onCallInfoClicked());
        mBottomSheetControlsView.setOnClickListener(this);
        mTopView.setCallActionsListener(this);
        mTopView.setOnClickListener(v -> onViewClickListener());
        mTopView.getCallInfoView().setOnSecureInfoClickListener(this);
        mEndCallViewRect = new Rect();
        mDtmfViewRect = new Rect();
        mControlsParentViewRect = new Rect();

        // Estimates the vertical space left after the call info, the action row with its two
        // margins, three control rows and the status bar, then gives a seventh of it to each
        // control margin. Example: a 2000 px screen minus 400, 100, 2 × 20, 3 × 200 and 60 leaves
        // 800, so setMargins gets 800 / 7 = 114 after integer division.
        DisplayMetrics displayMetrics = AndroidUtil.getResources().getDisplayMetrics();
        int emptySpaceAvailable = displayMetrics.heightPixels -
                AndroidUtil.getResources().getDimensionPixelSize(R.dimen.call_info_height) -
                AndroidUtil.getResources().getDimensionPixelOffset(R.dimen.call_action_item_height) -
                AndroidUtil.getResources().getDimensionPixelOffset(R.dimen.call_action_margin) * 2 -
                AndroidUtil.getResources().getDimensionPixelOffset(R.dimen.call_control_item_dim) * 3 -
                Utils.getStatusBarHeight(AndroidUtil.getResources());
        mExtraMargin = Units.dp(5.0f);
        mCallControlsView.setMargins(emptySpaceAvailable / 7);
        mCallControlsView.setCallControlListener(this);

        // Dismissing only hides the keypad locally; no listener is told.
        mKeypadView.setOnDismissClickedListener(view -> mKeypadView.setVisibility(View.GONE));
        // Each digit view's tag must be a non-empty String; its first character is the key
        // reported.
        mKeypadView.setOnDigitsClickListener(v -> onKeypadKeyClicked(((String) v.getTag()).charAt(0)));
        registerKeypadTouchListener(disabledTouchListener);
        // The shown digits are cleared before listeners are notified, so the view is already empty
        // when they react.
        mDtmfView.setOnCrossClickedListener(() -> {
            mDtmfView.setText("");
            for (CallFragmentViewMvx.Listener listener : getListeners()) {
                listener.onClearDtmfDigits();
            }
        });
        // The overlap check is set up only with full call control and more than one stored action
        // button; otherwise the controls keep the margins set above.
        if (CallUtil.isFullCallControl() &&
            SoftphoneGuiContext.instance().getActionButtonStorage().getItemCount() > 1) {
            mCallControlsView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    @Override
    public void adjustViewHeight(boolean isOutgoing, boolean adjustHeight) {
        // adjustHeight takes precedence: when true, the top view animates whatever the call
        // direction. Otherwise, outgoing and incoming calls each get their own no-transition
        // layout.
        mTopView.adjustViewHeight(adjustHeight ? TopView.TransitionType.PerformTransition : isOutgoing ? TopView.TransitionType.OutgoingNoTransition : TopView.TransitionType.IncomingNoTransition);
    }

    @Override
    public void updateFullScreenVideoButtonVisibility(boolean show) {
        mTopView.updateFullScreenVideoButtonVisibility(show);
    }

    @Override
    public void updateCallInfo(@NonNull CallInfo callInfo) {
        // Hold state is applied to both the call controls and the top view before the top view
        // receives the rest of the call info.
        changeHoldState(callInfo.getCallHoldState());
        mTopView.updateCallInfo(callInfo);
    }

    @Override
    public void setUserImageDrawable(Drawable drawable)
    {
        mTopView.setUserImageDrawable(drawable);
    }

    @Override
    public boolean isPartyVerified()
    {
        return mBottomSheetControlsView.isPartyVerified();
    }

    @Override
    public void setPartyVerified(boolean verified)
    {
        mBottomSheetControlsView.setPartyVerified(verified);
    }

    @Override
    public void changeMuteState(boolean muteParty)
    {
        mTopView.changeMuteState(muteParty);
    }

    @Override
    public void updateControls(CallFunctions functions)
    {
        // The same functions go to all three control widgets, so their buttons reflect one shared
        // set of allowed actions.
        mBottomSheetControlsView.updateControls(functions);
        mTopView.updateCallActions(functions);
        mCallControlsView.updateControls(functions);
    }

    @Override
    public void hideKeypad()
    {
        mKeypadView.setVisibility(View.GONE);
    }

    @Override
    public void hideZrtpViews()
    {
        this.mBottomSheetControlsView.hideZrtpViews();
    }

    @Override
    public void hideSecurityLockViews()
    {
        this.mTopView.getCallInfoView().hideSecurityLockViews();
    }

    @Override
    public void showZrtpGui(CallEvent event, SecurityStatus securityStatus)
    {
        mBottomSheetControlsView.showZrtpGui(event, securityStatus);
    }

    /**
     * Fills rect in place with the end call button location reported by the bottom sheet.
     */
    private void calculateEndCallButtonLocation(Rect rect)
    {
        mBottomSheetControlsView.calculateEndCallButtonLocation(rect);
    }

    @Override
    public void setVideoActionDrawable(Drawable drawable) {
        this.mTopView.setVideoActionDrawable(drawable);
    }

    @Override
    public void onRateReceived(String rate)
    {
        this.mTopView.getCallInfoView().setRateText(rate);
    }

    @Override
    public void setCallAudioRouteIcon(AudioRoute audioRoute)
    {
        mTopView.setCallAudioRouteIcon(audioRoute);
    }

    @Override
    public void startCallElapsedTime(long startTimeMillis)
    {
        mTopView.startCallElapsedTime(startTimeMillis);
    }

    @Override
    public void stopCallElapsedTime()
    {
        mTopView.stopCallElapsedTime();
    }

    @Override
    public void updateAudioEnergyBars(float inValue, float outValue)
    {
        mTopView.getCallInfoView().updateAudioEnergyBars(inValue, outValue);
    }

    @Override
    public void hideAudioEnergyBars()
    {
        mTopView.getCallInfoView().hideAudioEnergyBars();
    }

    @Override
    public void animateCallActionsView(boolean show) {
        mTopView.animateCallActionsView(show);
    }

    @Override
    public void registerKeypadTouchListener(boolean disabledTouchListener)
    {
        // True removes touch reporting entirely, leaving only the click listener set in the
        // constructor to report digits.
        if (disabledTouchListener)
        {
            mKeypadView.setOnDigitsTouchListener(null);
        }
        else {
            // Returns false for every action, so the touch is never consumed and the view's own
            // handling still runs.
            mKeypadView.setOnDigitsTouchListener((v, event) -> {
                switch (event.getAction())
                {
                    // Touch down reports the pressed key; the matching release or cancel reports
                    // touch up without a key.
                    case MotionEvent.ACTION_DOWN:
                        for (CallFragmentViewMvx.Listener listener : getListeners())
                        {
                            listener.onKeypadKeyTouchDown(((String) v.getTag()).charAt(0));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release also counts as a click before falling through; a cancel only
                        // ends the touch.
                        v.performClick();
                        // falls through to notify the touch end
                    case MotionEvent.ACTION_CANCEL:
                        for (CallFragmentViewMvx.Listener listener : getListeners())
                        {
                            listener.onKeypadKeyTouchUp();
                        }
                        break;
                    default:
                        return false;
                }
                return false;
            });
        }
    }

    private void onKeypadKeyClicked(char digit)
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onKeypadKeyClicked(digit);
        }
    }

    @Override
    public void animateCallControlsView()
    {
        // Fades the controls from transparent to opaque over 500 ms.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Visibility is set when the fade starts, so a hidden controls view becomes
                // visible and fades in rather than staying hidden.
                mCallControlsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mCallControlsView.startAnimation(fadeInAnimation);
    }

    @Override
    public boolean onBackClicked()
    {
        // Consumes the back press only to close a visible keypad; returning false lets the caller
        // handle it.
        if (mKeypadView.getVisibility() == View.VISIBLE)
        {
            mKeypadView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void changeHoldState(String holdState)
    {
        // TextUtils.isEmpty treats null and an empty string alike, so either means not on hold for
        // the control buttons.
        mCallControlsView.changeHoldState(!TextUtils.isEmpty(holdState));
        mTopView.changeHoldState(holdState);
    }

    @Override
    public void startRecordButtonAnimation()
    {
        mCallControlsView.startRecordButtonAnimation();
    }

    @Override
    public void stopRecordButtonAnimation()
    {
        mCallControlsView.stopRecordButtonAnimation();
    }

    @Override
    public void updateStats(Call.Statistics stats) {
        mCallControlsView.updateStats(stats);
    }

    @Override
    public void showDtmfButtons()
    {
        mCallControlsView.setCurrentItem(CallControlsView.DTMF_COMMANDS_PAGE, false);
    }

    @Override
    public void setDtmfViewText(String text)
    {
        mDtmfView.setText(text);
    }

    @Override
    public boolean isInKeypad()
    {
        return mKeypadView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setCallControlsViewVisibility(int visibility)
    {
        this.mCallControlsView.setVisibility(visibility);
    }

    @Override
    public void prepareLayoutForSnackBar()
    {
        // Requires bottomLayout to be a RelativeLayout placed directly in a CoordinatorLayout, or
        // the casts throw. The new behavior replaces any behavior already set on it.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.bottomLayout)).getLayoutParams();
        lp.setBehavior(new CoordinatorLayout.Behavior()
        {
            @Override
            public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
            {
                // Only snack bars trigger the callbacks below.
                return dependency instanceof Snackbar.SnackbarLayout;
            }

            @Override
            public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
            {
                // Lifts the bottom sheet by the visible part of the snack bar and never pushes it
                // down. Example: a 150 px snack bar at translation 0 gives -150; halfway in at 75
                // gives -75; fully below at 200 gives min(0, 50) = 0.
                float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
                // The bottom sheet is moved, not the child this behavior is attached to; returning
                // true reports that a view was changed.
                mBottomSheetControlsView.setTranslationY(translationY);
                return true;
            }

            @Override
            public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency)
            {
                // Puts the bottom sheet back in place once the snack bar is gone.
                mBottomSheetControlsView.setTranslationY(0);
            }
        });
    }

    @Override
    public void onJoinClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onJoinClicked();
        }
    }

    @Override
    public void onAddCallClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onAddCallClicked();
        }
    }

    @Override
    public void onAttTransferClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onAttTransferClicked();
        }
    }

    @Override
    public void onRecordClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onRecordClicked();
        }
    }

    @Override
    public void onHoldClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onHoldClicked();
        }
    }

    @Override
    public void onSplitClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onSplitClicked();
        }
    }

    @Override
    public void onTransferClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onTransferClicked();
        }
    }

    @Override
    public void onCommandsButtonClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onCommandsButtonClicked();
        }
    }

    @Override
    public void onActionClicked(Action action)
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onActionClicked(action);
        }
    }
    private void executeDtmfAndClear(boolean clearDtmfDigits)
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.executeDtmfAndClear(clearDtmfDigits);
        }
    }

    @Override
    public void onKeypadButtonClicked()
    {
        // Only shows the keypad; unlike the other callbacks, it notifies no listener.
        mKeypadView.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from the top view's click listener set in the constructor.
     */
    private void onViewClickListener()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onViewClickListener();
        }
    }

    /**
     * Reached from the top view's call info click; being protected, subclasses can also call or
     * override it.
     */
    protected void onCallInfoClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners())
        {
            listener.onCallInfoClicked();
        }
    }

    /**
     * Overrides the base relay to iterate the typed listener set directly; each listener still
     * receives the same call.
     */
    @Override
    public void onAnswerClicked()
    {
        for (CallFragmentViewMvx.Listener listener :getListeners()) {
            listener.onAnswerClicked();
        }
    }

    @Override
    public void onAnswerVideoClicked()
    {
        for (CallFragmentViewMvx.Listener listener :getListeners()) {
            listener.onAnswerVideoClicked();
        }
    }

    @Override
    public void onIgnoreClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onIgnoreClicked();
        }
    }

    @Override
    public void onRejectClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onRejectClicked();
        }
    }

    @Override
    public void onRetryClicked()
    {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onRetryClicked();
        }
    }

    @Override
    public void onCloseClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onCloseClicked();
        }
    }

    @Override
    public void onSwitchClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onSwitchClicked();
        }
    }

    @Override
    public void onForwardClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onForwardClicked();
        }
    }

    @Override
    public void onVerifiedClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onVerifiedClicked();
        }
    }

    @Override
    public void onToggleEnrollmentClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onToggleEnrollmentClicked();
        }
    }

    @Override
    public void onDismissClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onDismissClicked();
        }
    }

    @Override
    public void onAttendedTransferClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onAttendedTransferClicked();
        }
    }

    @Override
    public void onCancelTransferClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onCancelTransferClicked();
        }
    }

    @Override
    public void onZrtpClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onZrtpClicked();
        }
    }

    @Override
    public void onFullScreenClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onFullScreenClicked();
        }
    }

    @Override
    public void onSpeakerClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onSpeakerClicked();
        }
    }

    @Override
    public void onCrmInfoClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onCrmInfoClicked();
        }
    }

    @Override
    public void onSecureInfoClicked() {
        for (CallFragmentViewMvx.Listener listener : getListeners()) {
            listener.onSecureInfoClicked();
        }
    }

    @Override
    public void onSasVerified(String sas, boolean verified) {
        // The verification flag is set before the short authentication string is shown in the
        // bottom sheet.
        mBottomSheetControlsView.setPartyVerified(verified);
        mBottomSheetControlsView.setZrtpInfoText(sas);
    }

    @Override
    public void handleSecurity(SecurityStatus securityStatus, boolean showWarning) {
        this.mTopView.getCallInfoView().handleSecurity(securityStatus, showWarning);
    }

    @Override
    public void showSecureInfo(@Nullable String callInfoId, boolean enableQr, boolean showPin) {
        this.mTopView.getCallInfoView().showSecureInfo(callInfoId, enableQr, showPin);
    }
}
