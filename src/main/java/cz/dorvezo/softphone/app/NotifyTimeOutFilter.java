/*
 * Rate-limits notifications: the first mMaxCount events go straight to doNotification, and later
 * events before the counter resets collapse into one pending event, always the newest.
 * onIncomingNotification counts under the lock and starts the timer; the timer task posts work to
 * the Handler, which shows the pending event and then arms the next mDelayThresholds entry, or
 * resets count, position and timer when nothing is pending or every delay is used.
 */
package cz.dorvezo.softphone.app;

import android.os.Handler;

import cz.dorvezo.libsoftphone.event.Event;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Timeout for message notification. Show maximal {@link #mMaxCount} in time period set by
 * {@link #mDelayThresholds} from. What are those values and numbers of a filter, are set by clients.
 */
public abstract class NotifyTimeOutFilter {

    private final int[] mDelayThresholds;
    private Timer mTimer;
    private int mDelayPosition;
    private Handler mHandler;
    private int mCount;
    private final int mMaxCount;
    private ReentrantLock mlock = new ReentrantLock();
    private Event mPendingEvent;



    public NotifyTimeOutFilter(int[] delaysInMs, int count) {
        mDelayThresholds = delaysInMs;
        mMaxCount = count;
        // Bound to the Looper of the constructing thread, so events replayed by the timer reach
        // doNotification on that thread.
        mHandler = new Handler();
    }

    public void onIncomingNotification(Event event) {
        mlock.lock();
        try {
            mCount++;
            if(mCount <= mMaxCount) {
                mPendingEvent = null;
                doNotification(event);
                if (mTimer == null) {
                    runTimer();
                }
            } else {
                if(mPendingEvent == null) {
                    // Only the first suppressed event of a window moves to the next delay. With
                    // delays {1000, 5000} and max 3: the 4th event sets position 1, the 5th just
                    // replaces it, and after 1000 ms the 5th is shown and a 5000 ms wait starts.
                    mDelayPosition++;
                }
                mPendingEvent = event;
            }
        } finally {
            mlock.unlock();
        }
    }

    final void runTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();

        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mlock.lock();
                try {
                    mHandler.post(() -> {
                        if (mPendingEvent != null) {
                            doNotification(mPendingEvent);
                            mPendingEvent = null;
                            mCount = 0;
                            if (mDelayPosition <= mDelayThresholds.length - 1) {
                                // Continue
                                runTimer();
                            } else {
                                // delays are done
                                mDelayPosition = 0;
                                mTimer = null;
                            }
                        } else {    // If aren't messages
                            mCount = 0;
                            mDelayPosition = 0;
                            mTimer = null;
                        }
                    });
                } finally {
                    mlock.unlock();
                }
            }
        };

        // Indexes mDelayThresholds by mDelayPosition, so the array needs at least one entry; the
        // task re-arms only while position is below the array length.
        mTimer.schedule(timerTask, mDelayThresholds[mDelayPosition]);
    }

    public abstract void doNotification(Event event);

}
