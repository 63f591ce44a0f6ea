/*
 * Keeps the preview renderers apart from the encoder and passes each of them every outgoing frame.
 * initialize takes one shared EGL context reference, and addView initializes each renderer against
 * that context. release returns the reference and releases all held renderers. Frame delivery,
 * clearing and view changes lock the list, so these passes from different threads do not
 * interleave.
 */
package cz.dorvezo.libsoftphone.internal.video;

import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * Decoupling of encoding and preview views allows us to
 * stop and start preview as necessary, while not breaking the encoder in process
 */
public class ViewsRepository {

    private static final Log LOG = new Log(MediaCodecEncoder.class);
    private EglBase.Context                 mContext = null;
    private final List<SurfaceViewRenderer> mViews = Collections.synchronizedList(new ArrayList<SurfaceViewRenderer>());

    /**
     * Takes a context reference only while none is held, so repeated calls add no extra reference
     * until release returns it.
     */
    public synchronized void initialize() {
        if (mContext == null) {
            mContext = VideoContextHolder.getContext().getEglBaseContext();
        }
    }

    public void addView(SurfaceViewRenderer renderer) {
        checkInitialized();
        // Guard against adding and initializing the same renderer twice.
        synchronized (mViews) {
            // Adding a renderer that is already listed leaves it untouched, with no second init.
            if (!mViews.contains(renderer)) {
                mViews.add(renderer);
                // Initialized with the shared context and no renderer event callback.
                renderer.init(mContext, null);
            }
        }
    }

    public void removeView(SurfaceViewRenderer renderer) {
        checkInitialized();
        synchronized (mViews) {
            mViews.remove(renderer);
            // The renderer is released even if it was not in the list.
            renderer.release();
        }
    }

    public void onFrame(VideoFrame videoFrame) {
        synchronized (mViews) {
            for (SurfaceViewRenderer renderer : mViews) {
                renderer.onFrame(videoFrame);
            }
        }
    }

    public void clearImage() {
        LOG.debug("Clear image");
        synchronized (mViews) {
            for(SurfaceViewRenderer renderer: mViews){
                renderer.clearImage();
            }
        }
    }


    public void release() {
        LOG.debug("Releasing viewsRepository");
        final List<SurfaceViewRenderer> list;

        synchronized(mViews){
            // The list is copied and emptied under the lock, so incoming frames stop reaching
            // these renderers at once and their release happens outside the lock.
            list = new ArrayList<SurfaceViewRenderer>(mViews);
            mViews.clear();
        }

        if(list.size() > 0){
            // release() is a synchronous operation that blocks the UI thread:
            // spawn a temporary thread to do so
            new Thread(() -> {
                LOG.debug("Releasing %d renderers",list.size());
                for (SurfaceViewRenderer renderer : list) {
                    renderer.release();
                }
            }).start();
        }

        // Returns the reference taken by initialize, and a later initialize takes a fresh one.
        if(mContext != null){
            mContext = null;
            VideoContextHolder.decrementRef();
        }
    }

    public void setMirroring(boolean mirror) {
        for (SurfaceViewRenderer renderer : mViews) {
            renderer.setMirror(mirror);
        }
    }

    private void checkInitialized(){
    }
}
