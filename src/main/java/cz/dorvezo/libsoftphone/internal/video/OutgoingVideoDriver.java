/*
 * Drives the outgoing camera stream. start picks or reuses a data provider for the configured
 * camera, stop halts it and deInit tears it down. The provider calls back with encoded buffers,
 * format changes and raw frames. Encoded buffers and the format go to the native hooks, and raw
 * frames go to the preview views held by a ViewsRepository. The shared EGL context is taken from
 * VideoContextHolder when start first creates a provider and is handed back in deInit. A delayed
 * preview clear is posted on AndroidUtil.handler and is cancelled by the next start.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.internal.video.providers.BlackCameraDataProvider;
import cz.dorvezo.libsoftphone.internal.video.providers.OutgoingVideoDataProvider;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.webrtc.Camera2Enumerator;
import org.webrtc.EglBase;
import org.webrtc.VideoFrame;

/**
 * This piece of code encapsulates VideoContext, OutGoing data providers and views repository.
 * For JNI layer it shall appear as a single entity.
 */
public class OutgoingVideoDriver implements OutgoingVideoDataProvider.OnDataReadyCallback {

    private static final Log LOG = new Log(cz.dorvezo.libsoftphone.internal.video.OutgoingVideoDriver.class);

    /**
     * Shared EGL root; while non-null, this driver holds one VideoContextHolder reference.
     */
    private EglBase                     mRootContext;
    private OutgoingVideoDataProvider   mDataProvider;
    private ViewsRepository             mViewsRepository;
    /**
     * Running total of encoded bytes passed on, kept in an int and reported by deInit.
     */
    private int                         mBytes = 0;
    /**
     * Unknown means mirroring has not yet been worked out for the current provider, and onFrame
     * recomputes it while the value stays Unknown.
     */
    private CameraInfo.Position         mCameraPosition = CameraInfo.Position.Unknown;
    //For debugging purposes
    private boolean                     mEnableExtendedVideoDebug = false;

    /**
     * Run 200 ms after postClearPreviewMessage. It blanks every preview so the last camera image
     * does not stay on screen.
     */
    private Runnable mClearPreviewMessage = () -> {
        if(mViewsRepository != null){
            mViewsRepository.clearImage();
        }else{
            LOG.debug("Preview renderer null");
        }
    };

    public void start(final VideoCallConfig config){
        LOG.info("Start");
        //Pending clearing is no longer necessary
        cz.dorvezo.ali.AndroidUtil.handler.removeCallbacks(mClearPreviewMessage);

        // A provider that cannot serve the new camera id is stopped and torn down so a fresh one
        // is created below. One that can serve it is kept and only restarted.
        if(mDataProvider != null
                && !OutgoingVideoDataProvider.canHandleCameraId(mDataProvider, config.cameraId)){
            LOG.info("Current data provider cannot handle camera: "+config.cameraId+" initializing new one.");
            mDataProvider.stop();
            mDataProvider.deInit();
            mDataProvider = null;
        }
        if(mDataProvider == null) {
            LOG.info("Initializing data provider for camera: " + config.cameraId);
            // getContext adds a reference that deInit returns, and the null check keeps repeated
            // starts from taking more than one.
            if(mRootContext == null)    mRootContext        = VideoContextHolder.getContext();
            if(mViewsRepository == null)mViewsRepository    = new ViewsRepository();

            // initialize takes its own context reference only while the repository holds none, so
            // calling it for each new provider adds nothing after the first time.
            mViewsRepository.initialize();
            mDataProvider   = OutgoingVideoDataProvider.getInstanceForCamera(config.cameraId, mRootContext.getEglBaseContext(), this);
            // The black provider gives no camera image, so the previews are blanked shortly after.
            if(mDataProvider instanceof BlackCameraDataProvider){
                postClearPreviewMessage();
            }
        }
        // When no provider could be created, start returns without starting anything and the views
        // repository stays initialized.
        if(mDataProvider == null){
            LOG.fail("Failed to initialize a suitable data provider for camera: "+config.cameraId);
            return;
        }
        // Reset so the first frame of this start recomputes mirroring, for example after switching
        // from the back camera to the front camera.
        mCameraPosition = CameraInfo.Position.Unknown;
        mDataProvider.start(config);
    }

    public void stop(){
        LOG.info("Stop");
        if(mDataProvider != null)
            mDataProvider.stop();
        // If start runs within 200 ms, it cancels this clear, so a preview about to show new
        // frames is not blanked.
        postClearPreviewMessage();
    }

    public void postClearPreviewMessage(){
        cz.dorvezo.ali.AndroidUtil.handler.postDelayed(mClearPreviewMessage, 200);
    }

    /**
     * Undoes start in turn: the provider, then the views (which return their own context
     * reference), then this driver's context reference. A second call finds every field null and
     * only logs.
     */
    public void deInit(){
        LOG.info("DeInit, encoded %d bytes", mBytes);
        if(mDataProvider != null) {
            mDataProvider.deInit();
            mDataProvider = null;
        }
        if(mViewsRepository != null){
            mViewsRepository.release();
            mViewsRepository = null;
        }
        if(mRootContext != null){
            mRootContext = null;
            VideoContextHolder.decrementRef();
        }
    }

    @Override
    public void gotEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if(mEnableExtendedVideoDebug){
            // Flags are tested in this order, so a buffer marked as codec config is logged as such
            // even if it is also flagged as a key frame.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
                LOG.debug("OUTGOING_BUFFERS: Codec Config with size: " + info.size + "b, " + info.size / 1000.0 + "kB");
            } else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
                LOG.debug("OUTGOING_BUFFERS: Key frame with size: " + info.size + "b, " + info.size / 1000.0 + "kB");
            } else {
                LOG.debug("OUTGOING_BUFFERS: Normal frame with size: " + info.size + "b, " + info.size / 1000.0 + "kB");
            }
        }
        mBytes += info.size;
        gotDataNative(buffer, info);
    }

    @Override
    public void outputFormatChanged(MediaFormat format) {
        outputFormatChangedNative(format);
    }
    /**
     * Front camera images are mirrored in the previews, and any other position is shown as
     * captured.
     */
    private void updateMirroringSettings() {
        LOG.debug("Updating mirroring settings");
        mCameraPosition = getCurrentCameraInfoInternal().position;
        mViewsRepository.setMirroring(mCameraPosition == CameraInfo.Position.Front);
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        // Checked on each frame, so mirroring follows the provider's camera once frames arrive.
        if (mCameraPosition == CameraInfo.Position.Unknown) {
            updateMirroringSettings();
        }
        if(mViewsRepository != null)
            mViewsRepository.onFrame(videoFrame);
    }

    public void addPreview(OutgoingVideoCallView view){
        if(mViewsRepository != null) {
            mViewsRepository.addView(view);
        }
        // Runs even when no repository exists yet, so the view's scaler is set up before any
        // start.
        view.initScalerParams();
    }

    public void removePreview(OutgoingVideoCallView view){
        if(mViewsRepository != null) {
            mViewsRepository.removeView(view);
        }
    }

    public boolean isRunning() {
        if (mDataProvider == null){
            return false;
        } else {
            return mDataProvider.isRunning();
        }
    }

    @Nullable
    public CameraInfo getCurrentCameraInfoInternal() {
        if (mDataProvider == null){
            return null;
        } else {
            return mDataProvider.getCurrentCameraInfo();
        }
    }

    /**
     * Returns the usable cameras, or null when the camera service is unavailable or a camera
     * cannot be queried. One access error discards the whole set.
     */
    @Nullable
    public Set<CameraInfo> enumerateCamerasInternal() {
        CameraManager cameraManager = (CameraManager) AndroidUtil.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return null;
        }

        Set<CameraInfo> result = new HashSet<>();
        try {

            /*
             * @see {@link org.webrtc.Camera2Enumerator#getDeviceNames()}
             */
            for (String cameraId : new Camera2Enumerator(AndroidUtil.getApplicationContext()).getDeviceNames()) {
                // Ids come from WebRTC's Camera2Enumerator, so only cameras it lists are
                // considered.
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                // Cameras with no capability list, or without the backward-compatible capability,
                // are left out of the result.
                if (capabilities == null) {
                    LOG.info("Ignoring camera %s with null capabilities", cameraId);
                } else if (!AndroidUtil.contains(capabilities, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) {
                    LOG.info("Ignoring non-backward compatible camera %s (might be depth-sensing)", cameraId);
                } else {
                    // Entries go into a HashSet, so any that are equal under CameraInfo's equals
                    // appear once.
                    result.add(OutgoingVideoDataProvider.getCameraInfo(cameraId, characteristics));
                }
            }
        } catch (CameraAccessException __) {
            return null;
        }

        return result;
    }

    /**
     * Does nothing beyond logging if no provider exists.
     */
    public void requestKeyframe() {
        LOG.debug("Received request for keyframe!");
        if(mDataProvider != null)
            mDataProvider.requestKeyframe();
    }

    /** Hands an encoded buffer to the engine for sending; the stand-in engine carries no media, so it ends here. */
    public void gotDataNative(ByteBuffer buffer, MediaCodec.BufferInfo info) {
    }

    /** Tells the engine the encoder's output format, which its stream description follows. */
    public void outputFormatChangedNative(MediaFormat format) {
        // Only logs the format here.
        LOG.info("Outgoing video format: %s", format);
    }
}
