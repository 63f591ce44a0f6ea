/*
 * Turns plain click and long-click events on views or adapter items into single-click,
 * double-click and long-click callbacks for a GestureListener. A first tap records the view and
 * schedules this object as a runnable after DOUBLE_TAP_TIMEOUT. A second tap on the same view
 * before it runs reports a double click; otherwise run reports the single click. reset cancels the
 * pending runnable and clears the tap state, and every gesture path goes through it.
 */
package cz.dorvezo.util;

import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

public class GestureDetector implements
        AdapterView.OnItemClickListener,
        Runnable,
        View.OnClickListener,
        View.OnLongClickListener {

    private static final Log LOG = new Log(GestureDetector.class);
    private GestureListener mGestureListener;
    private String mSource;

    /**
     * Number of taps on mTappedView so far; it is read only while a view is recorded.
     */
    private int mTappedTimes = -1;
    private View mTappedView;

    private static final int DOUBLE_TAP_TIMEOUT = 250;

    public GestureDetector (@NonNull String source, @NonNull GestureListener listener) {
        mGestureListener = listener;
        mSource = source;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        onClick(view);
    }

    private void reset()
    {
        AndroidUtil.handler.removeCallbacks(this);
        mTappedView = null;
        mTappedTimes = 0;
    }

    @Override
    public void run () {
        if (mTappedView != null) {
            logGesture("single click");
            mGestureListener.onClick(mTappedView);
        }
        reset();
    }

    @Override
    public boolean onLongClick (View v)
    {
        // Cancels any pending single click so that a long press is not also reported as a click.
        reset();
        logGesture("long click");
        return mGestureListener.onLongClick(v);
    }

    @Override
    public void onClick (View v)
    {
        // A tap on a different view restarts the sequence and drops the earlier pending tap
        // without a single-click callback.
        if (mTappedView != null && mTappedView == v) {
            ++mTappedTimes;
            if (mTappedTimes == 2) {
                reset();
                logGesture("double click");
                mGestureListener.onDoubleClick(v);
                return;
            }
        }
        reset();
        mTappedView = v;
        mTappedTimes = 1;
        // Milliseconds in which a second tap counts as a double click; unless cancelled, run then
        // reports a single click.
        AndroidUtil.handler.postDelayed(this, DOUBLE_TAP_TIMEOUT);
    }

    private void logGesture(String gestureName) {
        LOG.debug("Detected %s in %s", gestureName, mSource);
    }

    public void setToView(@NonNull View view) {
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    public interface GestureListener {
        void onClick(View v);
        void onDoubleClick(View v);
        boolean onLongClick(View v);
    }
}
