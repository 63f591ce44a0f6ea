/*
 * Decodes incoming compressed video with a MediaCodec decoder that renders into a Surface backed
 * by a WebRTC SurfaceTextureHelper, and passes each resulting frame to the views held in
 * ViewsRepository. Compressed data comes in through the dequeueBuffer/queueBuffer pair, which
 * hands out slots mapped to codec input buffers. A separate drain thread releases decoded output
 * to the surface. Three atomic flags coordinate the lifecycle: stopPlayback clears mRunning and
 * joins the drain thread, which then releases the codec itself and restarts playback if a start
 * was requested in the meantime.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class IncomingVideoDriver implements VideoSink {
    /**
     * dequeueBuffer returns these instead of a slot index: IFRAME_NEEDED while no codec-config
     * buffer has been queued, and ASK_LATER when the codec had no free input buffer in time.
     */
    public final static int IFRAME_NEEDED = -1;
    public final static int ASK_LATER = -2;
    private static final Log LOG = new Log(IncomingVideoDriver.class);
    private static final int MAX_BUFFERS = 20;

    private final ViewsRepository mViewsRepository = new ViewsRepository();
    public static final String H264_MIME = "video/avc";
    private MediaCodec mCodec;
    private Thread mOutputDrainThread;
    /**
     * Sets the decoder format and texture size at start. drainDecoder replaces it when the codec
     * reports its output format, and setInitialFormat can change it only while stopped.
     */
    private VideoSize mSize = new VideoSize(1024, 1920); // initial size but will be update when we know format

    /**
     * Slot i holds a buffer from dequeueBuffer until queueBuffer for slot i clears it, so a
     * non-null entry marks the slot as taken.
     */
    private ByteBuffer[] mBufferRepository = new ByteBuffer[MAX_BUFFERS];
    // element is index of buffer from codec AND dequeue side
    private int[] mBufferRepositoryIndices = new int[MAX_BUFFERS];

    private final AtomicBoolean mRunning = new AtomicBoolean();
    private final AtomicBoolean mStartAfterStop = new AtomicBoolean();
    private final AtomicBoolean mStopping = new AtomicBoolean();

    private EglBase mContext = null;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private Surface mCodecOutputSurface;
    private boolean mCodecSettingsPassed = false;
    private String mMimeType = H264_MIME;
    private boolean mEnableExtendedVideoDebug = false;

    /**
     * The decoder is configured with a Surface that wraps the helper's SurfaceTexture, so the
     * helper, its texture size and its listener must exist first. mRunning is set before the drain
     * thread starts so that its loop does not exit at once. If codec creation throws an
     * IOException, the method reports it through LOG.fail and never sets mRunning.
     */
    private synchronized void startPlayback(){
        try {
            mCodecSettingsPassed = false;
            mContext = VideoContextHolder.getContext(); // this increments ref

            mViewsRepository.initialize();
            mCodec = MediaCodec.createDecoderByType(mMimeType);
            mSurfaceTextureHelper = SurfaceTextureHelper.create("decode_video", mContext.getEglBaseContext(), false);
            mSurfaceTextureHelper.setTextureSize(mSize.getActualWidth(), mSize.getActualHeight());
            mCodecOutputSurface = new Surface(mSurfaceTextureHelper.getSurfaceTexture());
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mMimeType, mSize.getActualWidth(), mSize.getActualHeight());
            mSurfaceTextureHelper.startListening(this);

            mCodec.configure(mediaFormat, mCodecOutputSurface, null, 0); // no crypto,

            LOG.info("Decoder codec starting...");
            mCodec.start();

            mOutputDrainThread = new Thread() {
                @Override
                public void run() {
                    while (mRunning.get()){
                        drainDecoder();
                    }
                    releaseCodecOnOutputThread();
                }
            };

            mRunning.set(true);
            mStartAfterStop.set(false);

            mOutputDrainThread.start();

        } catch (IOException e) {
            LOG.fail("Failed to create decoder! Because of: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A different MIME type stops the running decoder first. If a stop is still under way, the
     * start is deferred through mStartAfterStop and picked up by releaseCodecOnOutputThread.
     */
    synchronized void startPlayback(String mimeType){
        if(mRunning.get()){
            if (mMimeType.equals(mimeType)){
                return;
            }else{
                stopPlayback();//So codec is reallocated with the correct mimeType.
            }
        }

        mMimeType = mimeType; // based on this we start in releaseCodecOnOutputThread

        if(mStopping.get()){
            mStartAfterStop.set(true);
            return;
        }
        startPlayback();
    }

    /**
     * Clearing mRunning ends the drain loop after its current dequeue, which waits at most 100 ms.
     * The join then waits up to 5000 ms for that thread to release the codec.
     */
    synchronized void stopPlayback() {
        if(!mRunning.get() || mStopping.get()){
            return;
        }else {
            mStopping.set(true);
            mRunning.set(false);

            if(mOutputDrainThread != null){
                boolean joined = ThreadUtils.joinUninterruptibly(mOutputDrainThread, 5000);
                if(!joined) {
                    // this should never be triggered
                    LOG.fail("Media decoder release timeout");
                }
                mOutputDrainThread = null;
                return;
            }
        }
    }

    /**
     * Runs on the drain thread after its loop ends, so the codec is not stopped while this thread
     * is inside dequeueOutputBuffer. mStopping is cleared before any deferred restart so that
     * startPlayback runs against a finished stop.
     */
    private void releaseCodecOnOutputThread() {
        if(!mStopping.get()){
            LOG.fail("Releasing while not stopping?!");
        }

        mCodec.stop();
        mCodec.release();
        if (mCodecOutputSurface != null){
            mCodecOutputSurface.release();
            mCodecOutputSurface = null;

            mSurfaceTextureHelper.stopListening();
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
            if(mContext != null){
                VideoContextHolder.decrementRef(); // decrement ref that was set when acquired
            }
            mContext = null;
            mViewsRepository.release();
        }

        mStopping.set(false);

        if(mStartAfterStop.get()){
            startPlayback();
        }
    }

    boolean playbackInProgress(){
        return mRunning.get();
    }

    /**
     * Ignored while running, because the running decoder was configured with the size in effect at
     * start.
     */
    void setInitialFormat(int width, int height){
        if(!mRunning.get()) {
            mSize.set(width, height);
        }
    }

    private static final int DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US = 100_000;

    /**
     * INFO_OUTPUT_FORMAT_CHANGED is a negative index, so once the new size is applied, the check
     * below returns without releasing anything. A real index is released with render true, which
     * sends the picture to the output Surface and on to onFrame.
     */
    private void drainDecoder(){
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int index;
        try {
            index = mCodec.dequeueOutputBuffer(bufferInfo, DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US);
        }catch (IllegalStateException e){
            // We could assume codec problem, here, but there are multiple reasons
            // For example: we are in configured state, but not started yet
            // so we should probably just keep trying.
            LOG.warning("Decoder has not been started yet. Skipping this drainDecoder cycle.");
            return;
        }
        if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
            MediaFormat outputFormat = mCodec.getOutputFormat();
            mSize = new VideoSize(outputFormat.getInteger(MediaFormat.KEY_WIDTH), outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
            mSurfaceTextureHelper.setTextureSize(mSize.getActualWidth(), mSize.getActualHeight());
            LOG.info("Set size to: " + mSize.getActualWidth() + "x" + mSize.getActualHeight());
            formatUpdated(outputFormat);
        }
        if (index < 0){
            return;
        }

        boolean render = true;
        mCodec.releaseOutputBuffer(index, render);
    }

    void addPreview(IncomingVideoCallView previewView){
        LOG.debug("Adding preview: " + previewView);
        mViewsRepository.addView(previewView);
        previewView.initScalerParams();
    }

    void removePreview(IncomingVideoCallView previewView){
        mViewsRepository.removeView(previewView);
    }

    //region NativeMethods
    int dequeueBuffer(final int flags){
        // Picks the highest-numbered free slot, for example slot 19 when all are free. The slot is
        // filled only if the codec yields an input buffer within 50 ms. The caller gets the slot
        // number, while the codec's own index is stored beside it.
        int index = -1; // invalid
        for (int i = MAX_BUFFERS - 1; i > -1; i--){
            if(mBufferRepository[i] == null){
                index = i;
                break;
            }
        }

        // Until config has arrived, only a call whose flags equal BUFFER_FLAG_CODEC_CONFIG gets a
        // buffer.
        if (!mCodecSettingsPassed && flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG){
            LOG.warning("Discarding buffer, because config did not come yet!");
            return IFRAME_NEEDED;
        }

        int bufferIndex = mCodec.dequeueInputBuffer(50_000 );
        if (bufferIndex < 0){
            LOG.warning("Did not get buffer from codec dequeue!");
            return ASK_LATER;
        }

        ByteBuffer byteBuffer = mCodec.getInputBuffer(bufferIndex);
        mBufferRepository[index] = byteBuffer; // saved for queueing
        mBufferRepositoryIndices[index] = bufferIndex;

        return index;
    }

    void queueBuffer(final int index, final int size, final int flags){
        if (mBufferRepository[index] == null){
            LOG.fail("Invalid use of queue! Buffer index: " + index + " was not never dequeued!");
        }

        // Maps the slot back to the codec index. Example: queueing slot 19 with the config flag
        // sets mCodecSettingsPassed, after which every buffer is queued with offset 0 and
        // presentation time 0.
        int bufferIndex = mBufferRepositoryIndices[index];

        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0){
            mCodecSettingsPassed = true;
        }

        if (mCodecSettingsPassed){
            mCodec.queueInputBuffer(bufferIndex,0,size,0, flags);
        }
        // keep in sync
        mBufferRepositoryIndices[index] = -1;
        mBufferRepository[index] = null;

        if (mEnableExtendedVideoDebug){
            if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0){
                LOG.debug("INCOMING_BUFFERS: Codec Config with size: " + size + "b, " + ((double) size)/1000 + "kB");
            }else if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0){
                LOG.debug("INCOMING_BUFFERS: Key frame with size: " + size + "b, " + ((double) size)/1000 + "kB");
            }else{
                LOG.debug("INCOMING_BUFFERS: Normal frame with size: " + size  + "b, " + ((double) size)/1000 + "kB");
            }
        }
    }

    /**
     * Called through the SurfaceTextureHelper listener registered in startPlayback each time a
     * decoded picture reaches the output surface.
     */
    @Override
    public void onFrame(final VideoFrame videoFrame){
        // Pass frame to all registered views
        mViewsRepository.onFrame(videoFrame);
    }

    /** Tells the engine the decoded video's format; the stand-in engine only notes it. */
    void formatUpdated(MediaFormat format) {
        LOG.info("Incoming video format: %s", format);
    }
    //endregion
}
