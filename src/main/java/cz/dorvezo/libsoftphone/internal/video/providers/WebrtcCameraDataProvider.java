/*
 * Captures camera frames with a webrtc Camera2Capturer, encodes them with a MediaCodecEncoder and
 * passes every frame to the data callback. A small state machine moves from IDLE through
 * INITIALIZING and INITIALIZED to RUNNING. start either switches the camera in place or creates
 * the SurfaceTextureHelper if needed and starts capture. Because this class is registered as the
 * CapturerObserver, frames arrive in onFrameCaptured. There the encoder is built on the first
 * frame, sized to that frame. stop returns to INITIALIZED and keeps the helper, while deInit
 * disposes the helper and returns to IDLE.
 */
package cz.dorvezo.libsoftphone.internal.video.providers;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.internal.video.MediaCodecEncoder;
import cz.dorvezo.libsoftphone.internal.video.VideoCallConfig;
import cz.dorvezo.libsoftphone.internal.video.VideoSize;

import org.webrtc.Camera2Capturer;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

/**
 * Implementation of CapturerObserver and {@link CameraVideoCapturer.CameraSwitchHandler} interface from webrtc.
 * It hooks as a callback for captured frame, converts them and call callback.
 */
public class WebrtcCameraDataProvider extends OutgoingVideoDataProvider implements
        CapturerObserver,
        CameraVideoCapturer.CameraSwitchHandler
{

    private static final Log LOG = new Log(WebrtcCameraDataProvider.class);
    private VideoCallConfig mConfig = null;
    private Camera2Capturer mCapturer;
    private State mDriverState = State.IDLE;
    private boolean mShouldRun;
    private EglBase.Context mSharedContext;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private CameraInfo mCameraInfo;
    private MediaCodecEncoder mEncoder;

    WebrtcCameraDataProvider(OnDataReadyCallback callback, EglBase.Context sharedContext)
    {
        super(callback);
        mSharedContext = sharedContext;
        LOG.info("Constructing");
    }

    @Override
    public void start(VideoCallConfig config)
    {
        LOG.info("Start with config %s", config.toString());
        // While running, only a change of cameraId is acted on; any other difference in the new
        // config is ignored.
        if( isRunning() ) {
            if( !mConfig.cameraId.equals(config.cameraId) ) {
                mConfig.cameraId = config.cameraId;
                switchCamera();
            }
            else {
                LOG.info("Same camera id, nothing to do here...");
            }
        }
        else {
            // mShouldRun is set before any capture starts, so onFrameCaptured is allowed to create
            // the encoder.
            mConfig = new VideoCallConfig(config);
            State currentState = mDriverState;
            mShouldRun = true;
            switch( currentState ) {
                case IDLE:
                    initialize();
                    break;
                case INITIALIZING:
                    break;
                // After stop the SurfaceTextureHelper still exists, so a restart goes straight to
                // capture without creating it again.
                case INITIALIZED:
                    start();
                    break;
                default:
                    LOG.fail("Driver was in invalid state when starting: " + currentState);
            }
        }
    }

    private void initialize()
    {
        LOG.info("Initialize");
        setProviderState(State.INITIALIZING);
        // The helper shares mSharedContext, the same EGL context later handed to the encoder, and
        // it must exist before the capturer is initialized with it.
        mSurfaceTextureHelper = SurfaceTextureHelper.create("camera", mSharedContext, false);
        setProviderState(State.INITIALIZED);
        start();
    }

    private void start()
    {
        LOG.debug("Starting capture %d*%d at %d fps",
                mConfig.getWidth(),
                mConfig.getHeight(),
                mConfig.preferredFps
        );
        Context context = AndroidUtil.getApplicationContext();
        // A new capturer is created on every start, since stop drops the previous one.
        mCapturer = new Camera2Capturer(context, mConfig.cameraId, null);
        mCapturer.initialize(mSurfaceTextureHelper, context, this);
        // The size and fps are only requested, so frames may arrive at other dimensions; this is
        // why the encoder takes its size from the first frame.
        mCapturer.startCapture(
                mConfig.size.getWidth(),
                mConfig.size.getHeight(),
                mConfig.preferredFps
        );
        // Camera info is read before the state becomes RUNNING, so getCurrentCameraInfo has a
        // value once isRunning is true, unless the lookup failed.
        updateCameraInfo();
        setProviderState(State.RUNNING);
    }

    @Override
    public void stop()
    {
        LOG.info("Stop");
        // Clearing mShouldRun first stops frames that arrive late from building a new encoder
        // after it is released below.
        mShouldRun = false;
        // mSurfaceTextureHelper is dereferenced without a check, so stop must only follow a
        // successful initialize.
        mSurfaceTextureHelper.stopListening();
        if( mCapturer != null ) {
            mCapturer.stopCapture();
            mCapturer = null;
        }
        if( mEncoder != null ) {
            mEncoder.stop();
            mEncoder = null;
        }
        // The state drops to INITIALIZED, not IDLE, because the helper is kept until deInit.
        setProviderState(State.INITIALIZED);
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void deInit()
    {
        if( isRunning() ) {
            stop();
        }
        if( mSurfaceTextureHelper != null ) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
        setProviderState(State.IDLE);
    }

    public void switchCamera()
    {
        mSurfaceTextureHelper.stopListening();
        // The switch finishes asynchronously and reports back through onCameraSwitchDone or
        // onCameraSwitchError, with this object as the handler.
        mCapturer.switchCamera(this, mConfig.cameraId);
    }

    @Override
    public void onCameraSwitchDone(boolean b)
    {
        // The switch callback may arrive on a capture thread, so the camera info refresh is posted
        // to AndroidUtil.handler.
        AndroidUtil.handler.post(this::updateCameraInfo);
    }

    @Override
    public void onCameraSwitchError(String s)
    {
        LOG.warning("Camera switch failed, reason: %s", s);
    }

    @Override
    public void onCapturerStarted(boolean b)
    {
        LOG.info("Capturer started");
    }

    @Override
    public void onCapturerStopped()
    {
        LOG.info("Capturer stopped");
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame)
    {
        // The encoder is sized from the rotated frame: a 1280x720 frame rotated by 90 degrees
        // gives an encoder of 720x1280.
        if( mEncoder == null && mShouldRun ) {
            VideoCallConfig config = new VideoCallConfig(mConfig);
            config.size = new VideoSize(videoFrame.getRotatedWidth(), videoFrame.getRotatedHeight());
            mEncoder = new MediaCodecEncoder(config, mOnDataReadyCallback, mSharedContext);
            mEncoder.start();
        }
        if( mEncoder != null && mEncoder.isStarted() ) {
            mEncoder.onFrame(videoFrame);
        }
        // Each frame goes to the callback whether or not an encoder exists or has started.
        if( mOnDataReadyCallback != null ) {
            mOnDataReadyCallback.onFrame(videoFrame);
        }
    }

    private void updateCameraInfo()
    {
        try {
            CameraManager cameraManager = AndroidUtil.getSystemService(CameraManager.class);
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(mConfig.cameraId);
            mCameraInfo = getCameraInfo(mConfig.cameraId, characteristics);
        } catch( CameraAccessException e ) {
            // If the lookup fails, mCameraInfo keeps its earlier value, which is null before any
            // successful lookup.
            e.printStackTrace();
        }
    }

    @Override
    public CameraInfo getCurrentCameraInfo()
    {
        return mCameraInfo;
    }

    @Override
    public void requestKeyframe()
    {
        if( mEncoder != null ) {
            mEncoder.requestKeyframe();
        }
    }

    @Override
    public boolean isRunning()
    {
        // Only RUNNING counts; INITIALIZED after a stop reports false.
        return mDriverState == State.RUNNING;
    }

    private boolean isInitialized()
    {
        return mDriverState == State.INITIALIZED;
    }

    private void setProviderState(State newState)
    {
        LOG.info("Switching from " + mDriverState.name() + " to " + newState.name());
        mDriverState = newState;
    }

    /**
     * Returns true only for an id in the system camera list; a missing CameraManager, an access
     * error or a null id all give false.
     */
    public static boolean canHandleCameraId(String cameraId)
    {
        CameraManager cameraManager = AndroidUtil.getSystemService(CameraManager.class);
        if( cameraManager == null ) {
            return false;
        }
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            for( String id : cameraIds ) {
                if( id.equals(cameraId) ) {
                    return true;
                }
            }
        } catch( CameraAccessException e ) {
            return false;
        }
        return false;
    }

    private enum State
    {
        IDLE, INITIALIZING, INITIALIZED, RUNNING
    }
}
