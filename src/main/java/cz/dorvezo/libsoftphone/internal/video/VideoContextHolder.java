/*
 * Shares one process-wide EglBase among its users by counting references under a single lock.
 * getContext creates the context on first use and counts a reference. decrementRef releases the
 * context when the count reaches zero, and a later getContext creates a new one.
 */
package cz.dorvezo.libsoftphone.internal.video;

import cz.dorvezo.ali.Log;

import org.webrtc.EglBase;

/**
 * Just usual reference counter experience
 */
public class VideoContextHolder {

    private static final Log    LOG = new Log(VideoContextHolder.class);
    private static EglBase      mRootContext = null;
    private static int          mReferences = 0;
    private static final Object mLock = new Object();

    private VideoContextHolder(){}

    public static EglBase getContext(){
        synchronized (mLock) {
            if (mRootContext == null) {
                mRootContext = EglBase.create();
            }
            mReferences++;
            return mRootContext;
        }
    }

    public static void decrementRef(){
        synchronized (mLock) {
            mReferences--;
            if(mReferences <= 0){
                if (mRootContext != null) {
                    LOG.debug("Releasing context");
                    mRootContext.release();
                    mRootContext = null;
                }
                // Clamped so that extra decrements cannot drive the count below zero and put off
                // the next release.
                mReferences = 0;
            }
        }
    }

}
