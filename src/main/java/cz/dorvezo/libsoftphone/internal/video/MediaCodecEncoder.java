package cz.dorvezo.libsoftphone.internal.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.video.providers.OutgoingVideoDataProvider;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;

/**
 * Draws frames with GL onto the codec's input surface on mEncodeThread, while a separate drain
 * thread pulls encoded buffers and hands copies to the callback. All GL and EGL calls must stay on
 * mEncodeThread, where startInternal makes the context current.
 */
public class MediaCodecEncoder {

    @Nullable
    private static MediaCodecEncoder runningInstance;

    private static final Log LOG = new Log(MediaCodecEncoder.class);


    private static final int DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US = 100_000;
    private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;
    private static int codecErrors = 0;



    private Handler mEncodeHandler;
    private EglBase mEglBase;

    private MediaCodec mMediaCodec;
    private Surface mInputSurface;
    private Thread mOutputDrainThread;
    private VideoCallConfig mConfig;
    private OutgoingVideoDataProvider.OnDataReadyCallback mOnDataReadyCallback;
    private HandlerThread mEncodeThread;

    private RendererCommon.GlDrawer mDrawer;
    private VideoFrameDrawer mFrameDrawer;

    private AtomicBoolean mRunning = new AtomicBoolean();

    //single element queue, its not required to have more elements in it, as the on screen event triggering sends frames without skipping unless overwhelmed.
    //this is an alternative to syncing the handler pause/resume with a condition.
    private VideoFrame mPendingFrame;
    //guards the handoff of mPendingFrame between threads
    private final Object mFrameLock = new Object();

    public MediaCodecEncoder(VideoCallConfig config, OutgoingVideoDataProvider.OnDataReadyCallback onDataReadyCallback, EglBase.Context sharedContext, @Nullable RendererCommon.GlDrawer drawer) {
        mConfig = config;
        mOnDataReadyCallback = onDataReadyCallback;

        mEncodeThread = new HandlerThread("MediaCodecEncoder");
        mEncodeThread.start();
        mEncodeHandler = new Handler(mEncodeThread.getLooper());
        EncoderFactory encoderFactory = new EncoderFactory();
        // The codec comes back configured but not started; createInputSurface must follow
        // configure and precede start, which runs later in startInternal.
        mMediaCodec = encoderFactory.createCodec(mConfig);

        mEglBase = EglBase.create(sharedContext, EglBase.CONFIG_RECORDABLE);
        mInputSurface = mMediaCodec.createInputSurface();
        mEglBase.createSurface(mInputSurface);
        mFrameDrawer = new VideoFrameDrawer();

        if (drawer == null) {
            drawer = new GlRectDrawer();
        }
        this.mDrawer = drawer;
    }

    public MediaCodecEncoder(VideoCallConfig config, OutgoingVideoDataProvider.OnDataReadyCallback onDataReadyCallback, EglBase.Context mSharedContext) {
        this(config, onDataReadyCallback, mSharedContext, null);
    }

    public void start() {
        // Posted so that codec start and makeCurrent happen on the encode thread. Repeated calls
        // have no effect once running.
        mEncodeHandler.post(this::startInternal);
    }

    public void stop() {
        // Does nothing after a release, since releaseInternal clears the handler.
        Handler handler = mEncodeHandler;
        if (handler != null) {
            handler.post(this::releaseInternal);
        }
    }

    private void startInternal() {
        if (mRunning.get()) {
            return;
        }
        mMediaCodec.start();
        mEglBase.makeCurrent();
        mOutputDrainThread = createOutputThread();
        mOutputDrainThread.start();
        mRunning.set(true);
    }


    public void onBlankFrame() {
        // currentTimeMillis times 1000 gives microseconds, which encodeBlankFrame converts to
        // nanoseconds.
        mEncodeHandler.post(() -> encodeBlankFrame(System.currentTimeMillis() * 1000));
    }

    //prepare a new frame and notify our thread to do its job.
    public void onFrame(VideoFrame frame) {
        Handler handler = mEncodeHandler;
        if (handler == null) {
            return;
        }
        // Only the newest frame is kept. A frame still pending is released and replaced, and each
        // extra post of encodeFrame finds nothing and returns. This retain is balanced by the
        // release in encodeFrame or releaseInternal.
        synchronized(mFrameLock) {
            boolean shouldRelease = mPendingFrame != null;
            if (shouldRelease) {
                mPendingFrame.release();
            }

            mPendingFrame = frame;
            mPendingFrame.retain();
        }

        handler.post(this::encodeFrame);
    }

    private void encodeFrame() {
        VideoFrame videoFrame;

        synchronized(mFrameLock) {
            if (mPendingFrame == null) {
                return;
            }

            videoFrame = mPendingFrame;
            mPendingFrame = null;
        }

        // Frames that arrive before start or after release are dropped, but still released.
        if (!mRunning.get()) {
            videoFrame.release();
            LOG.warning("Not started, returning");
            return;
        }
        try {
            //OpenGl portion, here we draw the newly incoming frame scaled, rotated and what ever else
            //we need to maintain in our input surface for the MediaCodec.
            //The input surface of the MC is the eglSurface, any new frames written to that will result
            //in an encoder input buffer rendered.

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);//clean previous frame from surface
            //draw new frame
            mFrameDrawer.drawFrame(videoFrame, mDrawer, null);

            //Note, if the encoder starts in a new calling thread the eglSurface + eglContext will have to
            //transfer to the thread.
            mEglBase.swapBuffers(videoFrame.getTimestampNs());
        } catch (RuntimeException t) {
            LOG.error("encodeFrame failed", t);
        } finally {
            videoFrame.release();
        }
    }

    private boolean encodeBlankFrame(long ptsUsec) {
        if (!mRunning.get()) {
            LOG.warning("Not started, returning");
            return false;
        }

        // Blank frames bind the context again before clearing to opaque black.
        mEglBase.makeCurrent();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mEglBase.swapBuffers(TimeUnit.MICROSECONDS.toNanos(ptsUsec));
        return true;
    }


    /**
     * Returns true only for end of stream; drainEncoder ignores the result.
     */
    private boolean writeVideoEncodedBuffer(int bufferIndex, MediaCodec.BufferInfo bufferInfo) {
        if (bufferIndex < 0) {
            LOG.error("Output buffer should not have negative index: " + bufferIndex);
            return false;
        }

        // Codec can signal ending through this flag
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            return true;
        }
        ByteBuffer byteBuffer = mMediaCodec.getOutputBuffer(bufferIndex);
        if (byteBuffer == null) {
            LOG.debug("OutputBuffer was null.");
            return false;
        }
        //Do not use input frame time.
        bufferInfo.presentationTimeUs = System.nanoTime() / 1000;
        if(mOnDataReadyCallback != null) {
            //copy the contents first, so the codec buffer can be released immediately
            ByteBuffer copy = ByteBuffer.allocate(byteBuffer.capacity());
            // Copying from position 0 up to the limit keeps bufferInfo.offset and size valid
            // against the copy. The second rewind leaves the codec buffer at position 0.
            byteBuffer.rewind();
            copy.put(byteBuffer);
            byteBuffer.rewind();
            copy.flip();
            mOnDataReadyCallback.gotEncodedBuffer(copy, bufferInfo);
        }


        mMediaCodec.releaseOutputBuffer(bufferIndex, false);
        return false;
    }

    /**
     * Runs on the encode thread, posted by stop. Clearing mRunning ends the drain loop, and the
     * drain thread stops and releases the codec itself; this thread only waits up to 5 s for it.
     * On timeout the rest is still cleaned up, and a RuntimeException is thrown at the end.
     */
    void releaseInternal() {
        LOG.info("releaseInternal");
        if (!mRunning.get()) {
            LOG.warning("not started, returning");
            return;
        }

        mRunning.set(false);
        boolean codecError = false;

        synchronized(mFrameLock) {
            if (mPendingFrame != null) {
                mPendingFrame.release();
                mPendingFrame = null;
            }
        }

        if (mEncodeThread != null) {
            // quitSafely lets this message and those already due finish, then new posts fail.
            // Clearing the handler turns onFrame and stop into no-ops.
            mEncodeThread.quitSafely();
            mEncodeThread = null;
            mEncodeHandler = null;
        }

        if (mMediaCodec != null) {
            boolean isDone = ThreadUtils.joinUninterruptibly(mOutputDrainThread, MEDIA_CODEC_RELEASE_TIMEOUT_MS);
            if (!isDone) {
                // too long time release, could cause crash
                LOG.error("Media encoder release timeout");
                codecError = true;
            }
            mMediaCodec = null;
            // the encoder cannot be used internally anymore, now we should only clean up the remnants of this class
        }
        mOutputDrainThread = null;
        if (mEncodeThread != null) {
            mEncodeThread.quitSafely();
            mEncodeThread = null;
            mEncodeHandler = null;
        }

        // The drawer and EGL are released before the input surface that the EGL surface wraps.
        if (mDrawer != null) {
            mDrawer.release();
            mDrawer = null;
        }

        if (mEglBase != null) {
            mEglBase.detachCurrent();
            mEglBase.release();
            mEglBase = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }

        runningInstance = null;
        if (codecError) {
            codecErrors++;
            LOG.error("This is error %d");
            throw new RuntimeException("Media encoder release timeout.");
        }
        LOG.info("Java releaseEncoder done");
    }

    private Thread createOutputThread() {
        return new Thread() {
            @Override
            public void run() {
                while (mRunning.get()) {
                    drainEncoder();
                }
                releaseCodecOnOutputThread();
            }
        };
    }

    public void drainEncoder() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int index;

        try {
            index = mMediaCodec.dequeueOutputBuffer(bufferInfo, DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US);
        } catch (IllegalStateException e) {
            // We could assume codec problem, here, but there are multiple reasons
            // For example: we are in configured state, but not started yet
            // so we should probably just keep trying.
            LOG.warning("Encoder has not been started yet. Skipping this drainEncoder cycle.");
            try {
                // Sleeping keeps a codec that has not started from turning the drain loop into a
                // busy spin.
                Thread.sleep(50);
            } catch (InterruptedException interruptedException) {
                LOG.error("Interrupted Exception while sleeping");
            }
            return;
        }

        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            mOnDataReadyCallback.outputFormatChanged(mMediaCodec.getOutputFormat());
            // should happen before receiving buffers, and should only happen once
            // this allows to pass the media format to the mux/track of the sending side

        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return;
        } else {
            // Other negative codes also land here, and writeVideoEncodedBuffer rejects them.
            writeVideoEncodedBuffer(index, bufferInfo);
        }
    }


    /**
     * stop and release are tried separately, so a failing stop still lets release run.
     */
    private void releaseCodecOnOutputThread() {
        LOG.debug("Releasing MediaCodec on output thread");
        try {
            mMediaCodec.stop();
        } catch (Exception e) {
            LOG.error("Media encoder stop failed");
        }

        try {
            mMediaCodec.release();
        } catch (Exception e) {
            LOG.error("Media encoder release failed", e);
        }

        LOG.debug("Release on output thread done");
    }

    /**
     * Sets the outgoing encoder's bitrate dynamically. Only a maximum bitrate is set.
     *
     * @param newBPSBitratePreference the desired maximum bitrate in bits per second
     * @return The actual bitrate that is used by the mMediaCodec.
     */
    public int setDesiredBitrate(int newBPSBitratePreference) {
        // Only maxBitrate is compared and updated. mConfig is the object passed to the
        // constructor, so the caller's config changes too. The return value is read back from the
        // output format.
        int currentBitrate = mConfig.maxBitrate;
        if (currentBitrate == newBPSBitratePreference) {
            return newBPSBitratePreference;
        }

        mConfig.maxBitrate = newBPSBitratePreference;
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBPSBitratePreference);
        mMediaCodec.setParameters(params);
        return mMediaCodec.getOutputFormat().getInteger(MediaFormat.KEY_BIT_RATE); // sending actual supported bitrate
    }


    public void requestKeyframe() {
        LOG.debug("Requesting keyframe from the codec!");
        // Ignored when not running.
        if (!mRunning.get()) {
            return;
        }

        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0); //immediate
        mMediaCodec.setParameters(params);
    }

    public boolean isStarted() {
        return mRunning.get();
    }
}
