/*
 * Sends blank video frames through a MediaCodecEncoder on a fixed timer instead of real camera
 * frames. start copies the config, turns preferredFps into a frame interval and runs mOnFrame
 * right away. mOnFrame creates and starts the encoder on first use, asks it for one blank frame
 * and then schedules itself again on mHandler. stop cancels the loop and releases the encoder.
 * pause only cancels the loop, so the encoder is kept and reused by the next start.
 */
package cz.dorvezo.libsoftphone.internal.video.providers;

import android.os.Handler;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.internal.video.MediaCodecEncoder;
import cz.dorvezo.libsoftphone.internal.video.VideoCallConfig;
import cz.dorvezo.libsoftphone.internal.video.VideoSize;

import org.webrtc.EglBase;

/**
 * Sends black screen instead of real webCamera video
 */
public class BlackCameraDataProvider extends OutgoingVideoDataProvider
{

    private static final Log LOG = new Log(BlackCameraDataProvider.class);
    private static final String sBlackCameraId = "__black_camera__";
    private VideoCallConfig mConfig;
    private boolean mRunning = false;
    private MediaCodecEncoder mEncoder;
    private int mInterval;

    private Runnable mOnFrame = new Runnable()
    {
        @Override
        public void run()
        {

            // The encoder is created lazily on the first tick, so it is built with mConfig as set
            // by the start that triggered this run.
            if( mEncoder == null ) {
                mEncoder = new MediaCodecEncoder(mConfig, mOnDataReadyCallback, mRootContext);
            }
            if( !mEncoder.isStarted() ) {
                mEncoder.start();
            }
            try {
                mRunning = true;
                createFrame();
            }
            finally {
                // Rescheduling is in finally, so the timer keeps running even if createFrame
                // throws; only removeCallbacks in stop or pause ends the loop.
                mHandler.postDelayed(mOnFrame, mInterval);
            }
        }
    };
    /**
     * A Handler built with no Looper binds to the Looper of the thread that constructs this
     * provider, and every frame tick runs on that thread.
     */
    private Handler mHandler = new Handler();
    private EglBase.Context mRootContext;

    protected BlackCameraDataProvider(OnDataReadyCallback onDataReadyCallback, EglBase.Context rootContext)
    {
        super(onDataReadyCallback);
        mRootContext = rootContext;
    }

    @Override
    public void start(VideoCallConfig config)
    {
        // Size is copied on its own before fixToActual changes it, so the caller's config object
        // is never changed.
        mConfig = new VideoCallConfig(config);
        mConfig.size = new VideoSize(config.size);
        mConfig.size.fixToActual();
        // Integer division: 30 fps gives an interval of 33 ms and 15 fps gives 66 ms; preferredFps
        // must be positive.
        mInterval = (1000)/mConfig.preferredFps;
        mOnFrame.run();
    }

    private void createFrame()
    {
        mEncoder.onBlankFrame();
    }

    @Override
    public void stop()
    {
        mHandler.removeCallbacks(mOnFrame);
        if( mEncoder != null ) {
            mEncoder.stop();
            mEncoder = null;
        }
        mRunning = false;
    }

    @Override
    public void pause()
    {
        // Unlike stop, the encoder is left started, so frames resume with the same encoder after
        // the next start.
        mHandler.removeCallbacks(mOnFrame);
        mRunning = false;
    }

    @Override
    public boolean isRunning()
    {
        return mRunning;
    }

    @Override
    public CameraInfo getCurrentCameraInfo()
    {
        return createCameraInfo();
    }

    @Override
    public void requestKeyframe()
    {
        if( mEncoder != null ) {
            mEncoder.requestKeyframe();
        }
    }

    private CameraInfo createCameraInfo()
    {
        CameraInfo result = new CameraInfo();
        result.hasFlash = false;
        result.hasTorch = false;
        result.id = sBlackCameraId;
        result.name = "BlackCamera";
        result.orientation = CameraInfo.Rotation.Rotate_0;
        result.position = CameraInfo.Position.Unknown;
        return result;
    }

    /**
     * Only the fixed id that createCameraInfo reports is accepted.
     */
    static boolean canHandleCameraId(String cameraId)
    {
        return cameraId.equals(sBlackCameraId);
    }
}
