/*
 * Shows a draggable floating view over other apps while a call is active, and a single tap opens
 * the call screen and stops the service. onCreate first checks for live calls, then builds the
 * view from the subclass's getView. It places the view in the bottom start corner, 15 dp in, and
 * wires touch handling. It adds the view to the inherited window manager only when overlay
 * permission is granted and the call screen is not resumed, unless that screen asks for the
 * overlay. onDestroy takes the view back off.
 */
package cz.dorvezo.softphone.service;

import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.util.Units;

/**
 * This is overlay that usually is behind the currently running application
 * After tapping this overlay, there will be shown detail of current call
 * Defaultly placed in the bottom start corner
 */
public abstract class InCallOverlayService extends BaseAlertService {
    private static final Log LOG = new Log(InCallOverlayService.class);

    private View mView;

    private GestureDetector mGestureDetector;
    /**
     * Despite the field name, only single-tap-up is handled: it opens the call screen and stops
     * this service, whose onDestroy then removes the overlay.
     */
    private GestureDetector.SimpleOnGestureListener mGestureDoubleTap = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            startCallActivity();
            stopSelf();
            return true;
        }
    };

    /**
     * These hold the window position and raw touch point saved at ACTION_DOWN, and each
     * ACTION_MOVE offsets the window by the finger's travel from them.
     */
    private int mInitialX;
    private int mInitialY;
    private float mInitialTouchX;
    private float mInitialTouchY;


    @Override
    public void onCreate() {
        super.onCreate();

        // Without preferences, or with no non-terminal calls, the service stops before any view is
        // created, so mView stays null, which onDestroy checks.
        if (Instance.preferences == null || Instance.Calls.getNonTerminalCount() == 0)  {
            stopSelf();
            LOG.debug("Will not start, there are no calls.");
            return;
        }

        mGestureDetector = new GestureDetector(this, mGestureDoubleTap);

        mView = getView();

        mWindowParams.gravity = Gravity.BOTTOM | Gravity.START;
        mWindowParams.x = Units.dp(15);
        mWindowParams.y = Units.dp(15);

        final InCallOverlayService service = this;
        mView.setOnTouchListener((view, event) -> {
            service.mGestureDetector.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mInitialX = service.mWindowParams.x;
                    mInitialY = service.mWindowParams.y;
                    mInitialTouchX = event.getRawX();
                    mInitialTouchY = event.getRawY();

                    return true;
                }
                case MotionEvent.ACTION_UP: {

                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    service.mWindowParams.x = mInitialX + (int) (event.getRawX() - mInitialTouchX);
                    // Y is subtracted because, with BOTTOM gravity, the offset grows upward while
                    // raw Y grows downward: starting at y=40, a finger moving 30 px down gives
                    // y=10.
                    service.mWindowParams.y = mInitialY - (int) (event.getRawY() - mInitialTouchY);
                    service.mWindowManager.updateViewLayout(service.mView, service.mWindowParams);

                    return true;
                }
            }

            return false;
        });

        // Without permission the view is built but never added, and onDestroy's failing removeView
        // is swallowed.
        if (!API.hasOverlayPermission()) {
            showOverlayPermissionDialog(this);
            return;
        }

        // The Call Activity overlay on top of the Call Activity itself makes no sense, remove it.
        final CallActivity callActivity = Activity.getLast(CallActivity.class);
        if (callActivity == null || !callActivity.isActivityResumed() || callActivity.shouldShowOverlay())
            mWindowManager.addView(mView, mWindowParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mView != null) {
            try {
                mWindowManager.removeView(mView);
            }
            catch (Exception e){
                // Just ignore.
            }
        }
    }

    protected void startCallActivity() {

        CallActivity.startCallActivity(this);
    }

    /**
     * @return instance of view that will be shown as overlay
     */
    protected abstract View getView();
}
