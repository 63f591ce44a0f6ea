/*
 * Implements the video-call screen by forwarding most calls to a top bar and to full-screen bottom
 * controls. The constructor wires the back, click and touch handlers and registers both video
 * views with Instance.Video as previews. updateView converts the call's established timestamp into
 * the elapsed-realtime clock before starting the counter. The outgoing preview can be dragged. A
 * touch-down records the finger's offset from the preview's margins in the delta fields, and each
 * later move places the preview at the finger minus that offset, clamped to the screen.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.call.widget.FullScreenBottomControls;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.TopBar;
import cz.dorvezo.util.Units;

public class VideoCallFragmentViewMvxImp extends BaseCallViewMvxImpl<VideoCallFragmentViewMvx.Listener>
        implements VideoCallFragmentViewMvx {

    private static final Log LOG = new Log(VideoCallFragmentViewMvx.class);
    /**
     * Pixel sizes are read once, when the view is built, so a rotation afterwards does not update
     * them.
     */
    private final int SCREEN_WIDTH = AndroidUtil.getScreenWidth();
    private final int SCREEN_HEIGHT = AndroidUtil.getScreenHeight();
    private final int STATUSBAR_HEIGHT = Utils.getStatusBarHeight(AndroidUtil.getResources());
    /**
     * Screen height minus the status bar and a 10dp gap. It is used only to guess the preview's
     * top on the very first touch.
     */
    private final int AVAILABLE_SCREEN_HEIGHT = SCREEN_HEIGHT - STATUSBAR_HEIGHT - Units.dp(10.0f);
    /**
     * This field and the next are overwritten with the raw touch point on every event, not only on
     * the first one.
     */
    private int mInitialTouchX;
    private int mInitialTouchY;
    private int mXDelta;
    private int mYDelta;
    /**
     * True until the first ACTION_DOWN. Before any drag, topMargin does not yet hold the preview's
     * real top, so that value has to be estimated.
     */
    private boolean mIsFirstMove = true;

    /**
     * Java runs these initializers only after super(...) returns. The lookups therefore see what
     * the base constructor built from R.layout.video_call_view.
     */
    private IncomingVideoCallView mIncomingVideoCallView = (IncomingVideoCallView) findViewById(R.id.incoming_video_view);
    private OutgoingVideoCallView mOutgoingVideoCallView = (OutgoingVideoCallView) findViewById(R.id.outgoing_video_view);
    private FullScreenBottomControls mFullScreenBottomControls = (FullScreenBottomControls) findViewById(R.id.full_screen_controls);
    private TopBar mTopBar = (TopBar) findViewById(R.id.topBar);

    private CoordinatorLayout mCoordinatorLayout;

    public VideoCallFragmentViewMvxImp(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        super(inflater, parent, R.layout.video_call_view);

        mTopBar.setOnBackClickListener(this::onBackClicked);

        mFullScreenBottomControls.setOnClickListener(this);

        // Requires the preview's parent to be a CoordinatorLayout. handleOnTouch also casts the
        // preview's layout params to that type and relays out through this parent.
        mCoordinatorLayout = (CoordinatorLayout) mOutgoingVideoCallView.getParent();

        mOutgoingVideoCallView.setOnTouchListener(this::handleOnTouch);

        Instance.Video.addOutgoingPreview(mOutgoingVideoCallView);

        Instance.Video.addIncomingPreview(mIncomingVideoCallView);

        mOutgoingVideoCallView.initScalerParams();
    }

    @Override
    public void setNumber(String number) {
        mTopBar.setNumber(number);
    }


    @Override
    public void setTitle(String title) {
        mTopBar.setTitle(title);
    }

    @Override
    public void startCallElapsedTime(long callStartTime) {
        mTopBar.startCallElapsedTime(callStartTime);
    }

    @Override
    public void stopCallElapsedTime() {
        mTopBar.stopCallElapsedTime();
    }

    @Override
    public void updateView(@NonNull CallEvent call, boolean dismiss) {
        // Example of the clock conversion: with wall time 1,000,000 ms and elapsedRealtime 50,000
        // ms, the difference is -950,000. A call established at wall time 990,000 then maps to
        // 40,000, which is ten seconds ago on the elapsed clock.
        if (!dismiss) {
            Timestamp establishedTime = call.getTimeEstablished();
            if (establishedTime != null) {
                long mDiffBetweenElapsedAndCurrentTime = SystemClock.elapsedRealtime() - System.currentTimeMillis();

                startCallElapsedTime(establishedTime.toMilliseconds() + mDiffBetweenElapsedAndCurrentTime);
            }
        } else {
            stopCallElapsedTime();
        }

        // The bottom controls are enabled while the call is live.
        mFullScreenBottomControls.updateCallControls(!dismiss);

        // The transport URI and state label are passed only when dismissing. While the call is
        // live, only the user name is shown.
        mTopBar.updateControlViews(
                CallUtil.getUserName(call.getRemoteUser()),
                dismiss ? call.getRemoteUser().getTransportUri() : null,
                dismiss ? CallUtil.getStateLabel(call) : null,
                dismiss);

        setCall(call);
    }

    @Override
    public void updateIncomingVideoViewVisibility(int visibility) {
        if (mIncomingVideoCallView != null) {
            mIncomingVideoCallView.setVisibility(visibility);
        }
    }

    @Override
    public void updateIncomingVideoView(CallEvent call) {
        setCall(call);

        // A null call hides the incoming view.
        updateIncomingVideoViewVisibility(call != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateOutgoingVideoViewVisibility(int visibility) {
        if (mOutgoingVideoCallView != null) {
            mOutgoingVideoCallView.setVisibility(visibility);
        }
    }

    @Override
    public void setCameraDrawable(Drawable drawable) {
        mFullScreenBottomControls.setCameraDrawable(drawable);
    }

    @Override
    public void setMuteDrawable(int drawableId) {
        mFullScreenBottomControls.setMuteDrawable(AndroidUtil.getDrawable(drawableId));
    }

    @Override
    public void changeMuteState(boolean isMuted) {
        // The icon reflects the current state: the crossed-out mic when muted, the plain mic
        // otherwise.
        int mutedDrawable = isMuted ? R.drawable.ic_mic_off_48dp : R.drawable.ic_mic_48dp;
        setMuteDrawable(mutedDrawable);
    }

    // Called when the back button in the top bar is clicked
    private void onBackClicked() {
        // Every registered listener is notified.
        for (VideoCallFragmentViewMvx.Listener listener: getListeners()) {
            listener.onBackClicked();
        }
    }


    /**
     * Lets the user drag the outgoing video preview around the screen.
     *
     * @return true if the touch event was handled
     */
    private boolean handleOnTouch(View view, MotionEvent event) {
        mInitialTouchX = (int) event.getRawX();
        mInitialTouchY = (int) event.getRawY();

        int x;
        int y;

        final CoordinatorLayout.LayoutParams lParams = (CoordinatorLayout.LayoutParams) view.getLayoutParams();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // save default relative deltas X,Y
                mXDelta = mInitialTouchX - lParams.getMarginStart();
                // On the first touch the preview is assumed to sit at the bottom. Example:
                // available height 1800 and view height 300 give a top of 1500. A touch at rawY
                // 1600 then stores a delta of 100.
                mYDelta = mInitialTouchY - (mIsFirstMove ? AVAILABLE_SCREEN_HEIGHT - view.getHeight() : lParams.topMargin);
                mIsFirstMove = false;
                break;
            case MotionEvent.ACTION_UP:
                // The gesture is consumed here, so performClick keeps click and accessibility
                // handling working.
                view.performClick();
                break;
            case MotionEvent.ACTION_MOVE:
                // Continuing the example: a move to rawY 1200 gives y = 1200 - 100 = 1100, which
                // becomes the new topMargin.
                x = getCoordinateValue(mInitialTouchX, mXDelta);
                y = getCoordinateValue(mInitialTouchY, mYDelta);

                lParams.setMarginStart(getMargin(x, view.getWidth(), SCREEN_WIDTH));
                // The vertical clamp uses the full screen height, not AVAILABLE_SCREEN_HEIGHT.
                lParams.topMargin = getMargin(y, view.getHeight(), SCREEN_HEIGHT);
                // Gravity is cleared so that only the margins decide the position.
                lParams.gravity = Gravity.NO_GRAVITY;
                mCoordinatorLayout.updateViewLayout(view, lParams);
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are left unhandled and reported as not
                // consumed.
                return false;
        }

        return true;
    }

    /**
     * Negative results are clamped to 0, so the preview cannot be dragged past the left or top
     * edge.
     */
    private int getCoordinateValue(int x, int xDelta) {
        int coordinateValue = x - xDelta;
        return coordinateValue >= 0 ? coordinateValue : 0;
    }

    /**
     * Keeps the far edge on screen. Example: x 1000, width 300 and screen 1080 give 1300 > 1080,
     * so the result is 780.
     */
    private int getMargin(int x, int viewWidth, int screenWidth) {
        return x + viewWidth > screenWidth ? screenWidth - viewWidth : x;
    }

    public void setCall(CallEvent call) {

    }
}
