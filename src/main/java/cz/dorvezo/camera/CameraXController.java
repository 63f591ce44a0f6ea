package cz.dorvezo.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge class which abstracts from CameraX API.
 */
public class CameraXController implements LifecycleEventObserver {
    private static final Log LOG = new Log(CameraXController.class);

    /**
     * Source-only annotations: lint checks the arguments, and nothing remains at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({USE_CASE_NONE, USE_CASE_PREVIEW, USE_CASE_IMAGE_CAPTURE, USE_CASE_VIDEO_CAPTURE, USE_CASE_IMAGE_ANALYSIS})
    public @interface UseCase {}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FLASH_UI_NONE, FLASH_UI_REGULAR, FLASH_UI_TORCH})
    public @interface FlashUiMode {}

    /** Used when only image/video capture is needed. */
    public static final int USE_CASE_NONE = 0;
    /** UseCase to be used to register camera preview. If this camera usecase is required, properly setup preview view. */
    public static final int USE_CASE_PREVIEW = 1;
    /** UseCase to be used as image capture. */
    public static final int USE_CASE_IMAGE_CAPTURE = 1 << 1;
    /** UseCase to be used as video capture. */
    public static final int USE_CASE_VIDEO_CAPTURE = 1 << 2;
    /** UseCase to be used as image analysis. */
    public static final int USE_CASE_IMAGE_ANALYSIS = 1 << 3;

    /**
     * Flash UI modes are plain values, unlike the use case bit flags, and are not combined.
     */
    public static final int FLASH_UI_NONE = 0;
    public static final int FLASH_UI_REGULAR = 1;
    public static final int FLASH_UI_TORCH = 2;

    /** Represents type of media which is currently recorded and saved. */
    private MediaType mMediaType = MediaType.UNKNOWN;
    /** Controller reference to lifecycle owner. This is important as it allows binding of camera usecases to lifecycle of host.*/
    private LifecycleOwner mLifecycleOwner;

    /** Preview view is optional. If not set during construction, it is expected to be null and no preview will be registered. */
    @Nullable private PreviewView mPreviewView;
    /** UseCases to be provided to camera. Dependant on construction flags. */
    private final int mUseCase;
    /** Screen aspect ratio used to crop captured images. */
    private Rational mScreenAspectRatio;

    /** Current device rotation. Updated via {@link #setOrientation(int)}. Defaults to Surface.ROTATION_0. */
    private int mOrientation = Surface.ROTATION_0;

    /** Snapshot of preview size at start of CameraController creation. */
    private Size mPreviewSize;

    // CameraX objects held by the controller
    /** CameraProviderFuture is future object which is used to create {@link #mCameraProvider}. Unused after initialization. */
    public ListenableFuture<ProcessCameraProvider> mCameraProviderFuture;
    /** Camera provider which creates and binds use cases. */
    private ProcessCameraProvider mCameraProvider;
    /** Camera selector built for the current {@link #mLensFacing}. */
    private CameraSelector mCameraSelector;
    /**
     * Replaced on each bindCameraUseCases() call and null until the first binding.
     */
    private ImageCapture mImageUseCase;
    private VideoCapture mVideoUseCase;
    private Preview mPreviewUseCase;
    private CameraControl mCameraControl;

    /**
     * Set only once the camera provider is ready.
     */
    @FlashUiMode private int mFlashUIMode;
    /**
     * Flash is disabled for camera capture by default (if the usecase {@link cz.dorvezo.camera.CameraXController#USE_CASE_IMAGE_CAPTURE}
     * is enabled).
     */
    @ImageCapture.FlashMode private int mFlashMode = ImageCapture.FLASH_MODE_OFF;

    /**
     * Lens facing represents currently facing camera (0=front, 1=back). It is set to back camera by default on camera
     * initializing if back camera is available.
     **/
    private int mLensFacing = CameraSelector.LENS_FACING_BACK;


    /** Minimal length of the video is 1 second. Shorter recordings are stopped only once this length is reached. */
    private static final int MINIMAL_VIDEO_LENGTH = 1000;
    /** Represents a system clock time.*/
    private long mVideoRecordingStart;

    private ExecutorService mImageAnalysisExecutor;
    private ImageAnalysis mImageAnalysisUseCase;

    /**
     * Volatile, since it is read on the analysis executor thread and written from the caller's
     * thread.
     */
    private volatile ImageAnalyzeCallback mOnImageAnalysisCallback;
    /**
     * These lists are iterated directly during dispatch. Registering or unregistering from inside
     * a callback throws ConcurrentModificationException.
     */
    private ArrayList<OnCameraResultCallback> mOnCameraResultCallbacks;
    private ArrayList<CameraFacingChangedCallback> mCameraFacingChangedCallbacks;
    private ArrayList<FlashModeChangedCallback> mFlashModeChangedCallbacks;

    /**
     * Default constructor with specific {@link #mPreviewView} in which the camera preview should be rendered.
     *
     * @param onCameraStartedCallback CameraXController cannot be guaranteed to be initialized unless the callback about camera starting is invoked.
     * @param previewView Nullable, must be non-null if the usecase
     *                    {@link cz.dorvezo.camera.CameraXController#USE_CASE_PREVIEW} is requested.
     * @param useCase reserved CameraX usecases for controller.
     */
    public CameraXController(@NonNull LifecycleOwner lifecycleOwner,
                             @NonNull OnCameraStartedCallback onCameraStartedCallback,
                             @Nullable PreviewView previewView,
                             @UseCase int useCase,
                             @FlashUiMode int flashUiMode) {
        // Set lifecycle owner and preview view
        mLifecycleOwner = lifecycleOwner;
        // mUseCase is fixed for the controller's lifetime. Different use cases need a new
        // controller.
        mPreviewView = previewView;
        mUseCase = useCase;

        // Initialize all listeners collections
        mOnCameraResultCallbacks = new ArrayList<>();
        mCameraFacingChangedCallbacks = new ArrayList<>();
        mFlashModeChangedCallbacks = new ArrayList<>();

        // Only Fragment and Activity owners are supported, since the context and the lifecycle to
        // observe come from them. Any other owner fails immediately.
        Context context;
        if (lifecycleOwner instanceof Fragment) {
            Fragment fragmentBase = (Fragment) lifecycleOwner;
            // getViewLifecycleOwner() throws IllegalStateException if the fragment has no view
            // yet, so a fragment owner must construct this after its view exists.
            context = fragmentBase.getContext();
            // For fragment, we must add lifecycle observer to view lifecycle.
            fragmentBase.getViewLifecycleOwner().getLifecycle().addObserver(this);
        } else if (lifecycleOwner instanceof Activity) {
            context = ((Activity) lifecycleOwner).getBaseContext();
            lifecycleOwner.getLifecycle().addObserver(this);
        } else {
            // Returns before the provider future is requested, so mCameraProviderFuture stays
            // null.
            onCameraStartedCallback.onCameraFailure();
            LOG.fail("Wrong type of lifecycleOwner.");
            return;
        }

        try {
            mCameraProviderFuture = ProcessCameraProvider.getInstance(context);
            // The camera presence check is only made here when the provider future has already
            // completed. Otherwise the listener below makes it.
            if (mCameraProviderFuture.isDone()
                    && !isCameraAvailable(CameraSelector.LENS_FACING_BACK) && !isCameraAvailable(CameraSelector.LENS_FACING_FRONT)) {
                onCameraStartedCallback.onCameraFailure();
                return;
            }
        } catch (IllegalStateException exc) {
            LOG.error(exc.getMessage());
            onCameraStartedCallback.onCameraFailure();
            return;
        }

        // Runs on the main thread. The display size, default lens and first binding are all
        // decided here, so camera state fields are unset until just before onCameraStarted is
        // invoked.
        mCameraProviderFuture.addListener(() -> {
            try {
                // Bind the future object with camera.
                mCameraProvider = mCameraProviderFuture.get();
                // TODO: Take preview aspect ratio into account!
                DisplayMetrics displayMetrics;
                // The preview view's display is null while the view is not attached to a window.
                // The general display metrics are used then, and also when no preview view was
                // given.
                if (mPreviewView == null || mPreviewView.getDisplay() == null) {
                    displayMetrics = AndroidUtil.getDisplayMetrics();
                }
                else {
                    displayMetrics = new DisplayMetrics();
                    mPreviewView.getDisplay().getRealMetrics(displayMetrics);
                }
                // Set preview view size for image analysis usecase.
                mPreviewSize = new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
                // Example: a 1080 x 2340 screen gives a ratio of 1080:2340, which image capture
                // then uses as its crop ratio.
                mScreenAspectRatio = new Rational(displayMetrics.widthPixels, displayMetrics.heightPixels);

                // Specify flash behavior ui.
                mFlashUIMode = flashUiMode;
                // If there is back camera, set it as default.
                if (CameraXController.isCameraAvailable(CameraSelector.LENS_FACING_BACK)) {
                    mLensFacing = CameraSelector.LENS_FACING_BACK;
                }
                // Otherwise fall back to front camera.
                else if (CameraXController.isCameraAvailable(CameraSelector.LENS_FACING_FRONT)) {
                    mLensFacing = CameraSelector.LENS_FACING_FRONT;
                }
                else {
                    LOG.fail("There is no possible camera facing to choose from! Cannot initialize camera.");
                    onCameraStartedCallback.onCameraFailure();
                    return;
                }

                // Call binding of camera use cases
                bindCameraUseCases();
                // Notify callback of camera success
                onCameraStartedCallback.onCameraStarted();
            }
            catch (ExecutionException | InterruptedException exc) {
                onCameraStartedCallback.onCameraFailure();
                LOG.error(exc.getMessage());
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Constructor which is useful when no camera preview view is expected to be set by the controller.
     * @param lifecycleOwner - camera use cases lifecycle bound owner.
     * @param onCameraStartedCallback CameraXController cannot be guaranteed to be initialized unless the callback about camera starting is invoked.
     * @param useCases reserved CameraX usecases for controller.
     */
    public CameraXController(@NonNull LifecycleOwner lifecycleOwner,
                             @NonNull OnCameraStartedCallback onCameraStartedCallback,
                             @UseCase int useCases,
                             @FlashUiMode int flashUiMode) {
        this(lifecycleOwner, onCameraStartedCallback, null, useCases, flashUiMode);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // For a fragment this is the view's destroy event, so the camera is released when the view
        // goes away.
        if (event == Lifecycle.Event.ON_DESTROY) {
            destroyCameraController();
        }
    }

    /**
     * @return true, if current camera is equipped with functional flash.
     */
    @SuppressLint("RestrictedApi")
    public boolean isFlashAvailable() {
        // Return false if camera selector is not initialized.
        if (mCameraSelector == null) {
             // The selector is only built in bindCameraUseCases(), so before the first binding
             // this reports no flash.
             return false;
        }
        return CameraX.getCameraWithCameraSelector(mCameraSelector).getCameraInfo().hasFlashUnit();
    }

    /**
     * Function for checking whether the device has camera or not (based on CameraX). It does not check if
     * the camera is available (if it is not occupied by any application). It just checks whether the camera exists or not.
     * @return true if requested camera facing is present.
     */
    @SuppressLint("RestrictedApi")
    public static boolean isCameraAvailable(int cameraFacing) {
        // Build camera selector for the requested lens facing.
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(cameraFacing).build();
        CameraInternal cameraInternal;
        try {
            cameraInternal = CameraX.getCameraWithCameraSelector(cameraSelector);
        }
        catch (IllegalArgumentException exc) {
            // Thrown when no camera matches the selector.
            LOG.error(exc.getMessage());
            cameraInternal = null;
        }

        // A missing camera yields false, whether reported by exception or by a null result.
        if (cameraInternal == null) {
            return false;
        }

        // Current camera valid (internal) existence check.
        CameraInfoInternal cameraInfoInternal = cameraInternal.getCameraInfoInternal();
        if (cameraInfoInternal == null) {
            return false;
        }
        // Only a camera with an id counts as present.
        return cameraInfoInternal.getCameraId() != null;
    }

    /**
     * If the cameraFacing is initialized and is available it returns current torch state.
     * Torch is either off or on, therefore the torch state is binary.
     * @return Enum which represents torch state.
     */
    @SuppressLint("RestrictedApi")
    public LiveData<Integer> getTorchState() {
        if (mCameraSelector == null) {
            // Null until the first binding, so callers must handle a null result.
            return null;
        }
        return CameraX.getCameraWithCameraSelector(mCameraSelector).getCameraInfoInternal().getTorchState();
    }

    /**
     * Method constructs temp file for image or video capture.
     * @return file into data of image or video is written.
     */
    static File getTempOutputFile(MediaType mediaType) {
        // Only logged. Any non-IMAGE type, UNKNOWN included, gets a video name and the .mp4
        // suffix.
        if (mediaType == MediaType.UNKNOWN) LOG.bug("None type passed to getTempOutputFile");
        // Assign file prefix and temp file
        CharSequence dateFormat = DateFormat.format("yyyy-MM-dd-hh-mm-ss", new Date());
        String capturedPref;
        String sufix;
        if (mediaType == MediaType.IMAGE) {
            capturedPref = AndroidUtil.getString(R.string.captured_image_name, dateFormat);
            sufix =  ".jpg";
        }
        else {
            capturedPref = AndroidUtil.getString(R.string.captured_video_name, dateFormat);
            sufix = ".mp4";
        }
        try {
            // createTempFile adds its own random part to the prefix, so two captures within the
            // same second still get distinct files in the default temp directory.
            return File.createTempFile(capturedPref, sufix);

        }
        catch (IOException exception) {
            LOG.fail(exception.getMessage());
            // Callers treat null as a failed capture.
            return null;
        }
    }

    /*
        Following setup methods are dedicated to set up of specific usecase. Use cases are recreated
        when the device orientation and so the target rotation of use cases changes.
    */
    @SuppressLint("RestrictedApi")
    private Preview setupPreviewUseCase(Size previewSize) {
        // Targets the display size taken at start and the rotation current at build time.
        // setOrientation() does not rebuild the preview.
        return new Preview.Builder()
                               .setTargetName("Preview")
                               .setTargetResolution(previewSize)
                               .setTargetRotation(mOrientation)
                               .build();
    }

    @SuppressLint("RestrictedApi")
    private ImageCapture setupImageUseCase() {
        // We do not bind aspect ratio to the camera. Instead, we should crop the resulting image for camera preview.
        ImageCapture imageUseCase = new ImageCapture.Builder()
                                            .setTargetName("ImageCapture")
                                            // Latency of the capture takes precedence over image quality.
                                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                                            .setFlashMode(mFlashMode)
                                            .setTargetRotation(mOrientation)
                                            .build();
        // Store crop rect aspect ratio.
        switch (mOrientation) {
            // Example: 1080:2340 becomes 2340:1080, so the crop follows the rotated target.
            case Surface.ROTATION_90, Surface.ROTATION_270 -> {
                // Flipping the aspect ratio for rotated orientation.
                imageUseCase.setCropAspectRatio(new Rational(mScreenAspectRatio.getDenominator(), mScreenAspectRatio.getNumerator()));
            }
            default -> imageUseCase.setCropAspectRatio(mScreenAspectRatio);
        }
        return imageUseCase;
    }

    @SuppressLint("RestrictedApi")
    private VideoCapture setupVideoUseCase() {
        // Only target rotation is set for video capture.
        return new VideoCapture.Builder()
                       .setTargetRotation(mOrientation)
                       .build();
    }

    /**
     * Analysis targets the start-time display size and is not rebuilt on orientation changes.
     */
    private ImageAnalysis setupImageAnalysisUseCase() {
        // While the analyzer is busy, only the newest frame is kept and older ones are dropped.
        ImageAnalysis analysisUseCase = new ImageAnalysis.Builder()
                                                .setTargetResolution(mPreviewSize)
                                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                                .build();
        // A new executor is made on each binding. destroyCameraController() shuts the previous one
        // down at the start of bindCameraUseCases().
        mImageAnalysisExecutor = Executors.newSingleThreadExecutor();
        analysisUseCase.setAnalyzer(mImageAnalysisExecutor, imageSnapshot -> {
            // Analyze only if the callback is provided by user.
            ImageAnalyzeCallback callback = mOnImageAnalysisCallback;
            if (callback != null) callback.analyze(imageSnapshot);
            else imageSnapshot.close();
        });
        return analysisUseCase;
    }

    /**
     * Rebuilds the whole set of use cases for the current mLensFacing. It first unbinds
     * everything, so it serves both the first start and lens switching.
     */
    private void bindCameraUseCases() {
        // This removes all binded use cases.
        destroyCameraController();

        // Create and bind use cases
        List<androidx.camera.core.UseCase> listUseCases = new ArrayList<>();

        // Create camera selector
        mCameraSelector = new CameraSelector.Builder()
                .requireLensFacing(mLensFacing)
                .build();

        // Preview needs both the flag and a preview view. Without a view the flag is ignored.
        if (isUseCaseRequested(USE_CASE_PREVIEW) && mPreviewView != null) {
            listUseCases.add(mPreviewUseCase = setupPreviewUseCase(mPreviewSize));
        }

        if (isUseCaseRequested(USE_CASE_IMAGE_CAPTURE)) {
            listUseCases.add(mImageUseCase = setupImageUseCase());
        }

        if (isUseCaseRequested(USE_CASE_IMAGE_ANALYSIS)) {
            listUseCases.add(mImageAnalysisUseCase = setupImageAnalysisUseCase());
        }

        // Camera can handle only limited amount of usecases, so video capture is bound separately
        // and only when fewer than three use cases are bound.
        Camera camera = mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector,
                listUseCases.toArray(new androidx.camera.core.UseCase[0]));

        // Try to setup video capture use case.
        mVideoUseCase = null;
        // Video capture is only tried when the first binding held at most two use cases. With
        // preview, image capture and analysis all requested, video stays unbound and
        // hasVideoCaptureCapabilities() returns false.
        if (listUseCases.size() < 3 && isUseCaseRequested(USE_CASE_VIDEO_CAPTURE)) {
            bindVideoUseCase();
        }

        if (isUseCaseRequested(USE_CASE_PREVIEW) && mPreviewView != null) {
            // The surface provider is attached only after binding, and only under the same
            // condition that created mPreviewUseCase, so that field is set here.
            mPreviewUseCase.setSurfaceProvider(mPreviewView.getSurfaceProvider());
        }

        // Camera control comes from the first binding. Torch toggling uses it.
        mCameraControl = camera.getCameraControl();
    }

    private void bindVideoUseCase() {
        try {
            // A second bindToLifecycle call with the same owner and selector adds to the use cases
            // already bound. If the camera cannot run the combination, CameraX rejects it with
            // IllegalArgumentException and video capture stays unavailable.
            mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector, mVideoUseCase = setupVideoUseCase());
        }
        catch (IllegalArgumentException exc) {
            LOG.bug("Exception was thrown when binding camera usecase: " + exc.getMessage());
            mVideoUseCase = null;
        }
    }

    /**
     * Method captures image using imageCapture CameraX usecase.
     *
     */
    @SuppressLint("RestrictedApi")
    public void captureImage() {
        if (!isUseCaseRequested(USE_CASE_IMAGE_CAPTURE)) {
            LOG.error("Cannot capture image if image capture is not enabled!");
            return;
        }
        // mMediaType doubles as the busy flag, so a capture is refused while another image or
        // video job runs. It is set before the asynchronous call and reset in both callbacks.
        if (mMediaType != MediaType.UNKNOWN) return;

        mMediaType = MediaType.IMAGE;

        // Assign file prefix and temp file
        File imageFile = getTempOutputFile(MediaType.IMAGE);
        if (imageFile == null) {
            LOG.fail("Image capture temporary file was null!");
            mMediaType = MediaType.UNKNOWN;
            return;
        }

        // Explicitly create mirror image when taking the picture from front camera.
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Mirroring is applied only in natural and upside-down orientation.
        if (mOrientation == Surface.ROTATION_0 || mOrientation == Surface.ROTATION_180) {
            metadata.setReversedHorizontal(mLensFacing == CameraSelector.LENS_FACING_FRONT);
        }

        // Create output options object which contains file + metadata
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions
                                                               .Builder(imageFile)
                                                               .setMetadata(metadata)
                                                               .build();

        // Both callbacks run on the main thread, so mMediaType is reset there and result listeners
        // are called there.
        mImageUseCase.takePicture(outputOptions, CameraXExecutors.mainThreadExecutor(),
                new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                mMediaType = MediaType.UNKNOWN;
                invokeOnCaptureSuccess(imageFile, MediaType.IMAGE);
            }

            @Override
            public void onError(@NonNull ImageCaptureException error) {
                mMediaType = MediaType.UNKNOWN;
                String exceptionMsg
                        = error.getMessage() == null ?
                          "Unknown exception in CameraX occurred while executing imageSave" :
                          error.getMessage();
                invokeOnCaptureError(exceptionMsg);
            }
        });
    }

    /**
     * Starts video recording. If anything occurs during processing of video, the error
     * callback is invoked.
     * @return true if recording of video was successfully started.
     */
    @SuppressLint("RestrictedApi")
    public boolean startVideoCapture() {
        if (!isUseCaseRequested(USE_CASE_VIDEO_CAPTURE)) {
            LOG.error("Cannot capture video if video capture is not enabled!");
            return false;
        }
        // Same busy check as captureImage(), so a recording cannot start while an image is being
        // saved.
        if (mMediaType != MediaType.UNKNOWN) return false;

        // Check, whether the controller has video capturing capabilities.
        if (!hasVideoCaptureCapabilities()) {
            LOG.warning("Trying to start video capture, but controller does not have video capture capabilities.");
            return false;
        }

        File videoFile = getTempOutputFile(MediaType.VIDEO);
        if (videoFile == null) {
            LOG.fail("Video capture temp file was null!");
            // Returns before mMediaType is set, so the controller stays idle.
            return false;
        }

        VideoCapture.Metadata metadata = new VideoCapture.Metadata();

        // Set before startRecording, so a second start attempt is refused while the first is still
        // starting.
        mMediaType = MediaType.VIDEO;

        // Create output options object which contains file + metadata
        VideoCapture.OutputFileOptions outputOptions = new VideoCapture.OutputFileOptions
                                                               .Builder(videoFile)
                                                               .setMetadata(metadata)
                                                               .build();


        mVideoUseCase.startRecording(outputOptions, CameraXExecutors.mainThreadExecutor(),
                new VideoCapture.OnVideoSavedCallback() {
            @Override
            public void onVideoSaved(@NonNull VideoCapture.OutputFileResults outputFileResults) {
                mMediaType = MediaType.UNKNOWN;
                invokeOnCaptureSuccess(videoFile, MediaType.VIDEO);
            }

            @Override
            public void onError(int videoCaptureError,
                                @NonNull String message,
                                @Nullable Throwable cause) {
                mMediaType = MediaType.UNKNOWN;
                invokeOnCaptureError(message);
            }
        });
        // Invoked after the recording starts.
        mVideoRecordingStart = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * If there is a recording in progress and it is of type {@link MediaType#VIDEO}, this method stops it, which leads to
     * callback {@link cz.dorvezo.camera.CameraXController.OnCameraResultCallback#onFileSaved(File, MediaType)}
     * with recorded media.
     */
    @SuppressLint("RestrictedApi")
    public void endVideoCapture() {
        // Does nothing unless a video job is running and video capture is bound.
        if (mMediaType != MediaType.VIDEO || mVideoUseCase == null) return;
        // If the video is too short, recording is stopped only once the minimal length is reached.
        long videoRecordingStart = SystemClock.elapsedRealtime() - mVideoRecordingStart;
        // Example: a stop requested 400 ms after the start is posted to run 600 ms later.
        // mMediaType stays VIDEO until the save or error callback resets it, so no new capture can
        // start in the meantime.
        if (videoRecordingStart < MINIMAL_VIDEO_LENGTH) {
            AndroidUtil.handler.postDelayed(
                    () -> mVideoUseCase.stopRecording(), MINIMAL_VIDEO_LENGTH - videoRecordingStart
            );
        }
        else {
            mVideoUseCase.stopRecording();
        }
    }

    /**
     * This function changes the orientation of camera use cases which require targeting of external
     * preview.
     *
     * Image analysis usecase is not rebound.
     * @param newOrientation selected new rotation by the user.
     */
    public void setOrientation(int newOrientation) {
        // If there is no orientation change, return immediately.
        if (newOrientation == mOrientation) return;
        LOG.info("Device orientation changed to: " + newOrientation);

        // Store current device rotation
        mOrientation = newOrientation;

        // Handle binding of new orientation for image capture usecase
        if (isUseCaseRequested(USE_CASE_IMAGE_CAPTURE) && mImageUseCase != null) {
            mCameraProvider.unbind(mImageUseCase);
            mImageUseCase = setupImageUseCase();
            mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector, mImageUseCase);
        }

        // Handle binding of new orientation for video capture usecase while no recording is in progress
        if (isUseCaseRequested(USE_CASE_VIDEO_CAPTURE) && mVideoUseCase != null && mMediaType != MediaType.VIDEO) {
            mCameraProvider.unbind(mVideoUseCase);
            mVideoUseCase = setupVideoUseCase();
            mCameraProvider.bindToLifecycle(mLifecycleOwner, mCameraSelector, mVideoUseCase);
        }
    }

    /**
     * Removes all bound use cases from controller. This method should be called after use of the controller.
     * It ensures that the camera becomes free and does not hold the controller's use cases.
     */
    public void destroyCameraController() {
        // Unbinding still proceeds while a job is in progress. Only a failure is logged.
        if (mMediaType != MediaType.UNKNOWN) LOG.fail("Trying to destroy camera while it is occupied!");
        if (mCameraProvider != null) mCameraProvider.unbindAll();
        // Called at the start of every rebinding as well as on ON_DESTROY.
        if (mImageAnalysisExecutor != null) mImageAnalysisExecutor.shutdown();
    }

    /**
     * Switches camera lensFacing between camera from the back and from the front. If camera is one of those
     * are not present on device, it does not change its current lensFacing.
     */
    public void switchCameraFacing() {
        // Switching is refused while a capture runs, because rebinding unbinds the capturing use
        // case.
        if (mMediaType != MediaType.UNKNOWN) {
            LOG.error("Trying to switch camera facing while it is occupied!");
            return;
        }
        // Relies on the CameraX constants LENS_FACING_FRONT being 0 and LENS_FACING_BACK being 1,
        // so this flips between the two lenses.
        int selectedLensFacing = mLensFacing == 0 ? 1 : 0;
        // If the other lens is missing, facing and bindings stay unchanged and no callback fires.
        if (!isCameraAvailable(selectedLensFacing)) {
            return;
        }
        mLensFacing = selectedLensFacing;
        bindCameraUseCases();
        invokeCameraFacingChanged();
    }

    /**
     * @param flashMode value from enum @{@link androidx.camera.core.ImageCapture.FlashMode}.
     */
    public void setFlashMode(@ImageCapture.FlashMode int flashMode) {
        // Without a flash unit, or before the first binding, the request is ignored and listeners
        // are not notified.
        if (!isFlashAvailable()) {
            return;
        }
        // Listeners are notified only on an actual change.
        if (flashMode == mFlashMode){
            return;
        }
        mFlashMode = flashMode;
        mImageUseCase.setFlashMode(mFlashMode);
        invokeFlashModeChanged();
    }

    /**
     * Method is used to obtain flash mode of image capture usecase.
     * @return flash mode.
     */
    @ImageCapture.FlashMode
    public int getFlashMode() {
        return mFlashMode;
    }

    public boolean isCapturingVideo() {
        return mMediaType == MediaType.VIDEO;
    }

    /**
     * @return true, if the camera is occupied by some job.
     */
    public boolean isJobInProgress() {
        return mMediaType != MediaType.UNKNOWN;
    }

    /**
     * @return Current camera lensFacing mode.
     */
    @CameraSelector.LensFacing
    public int getCameraFacing() {
        return mLensFacing;
    }

    /**
     * Video capture use case may not be bound, therefore we must check if the controller has video capture capabilities.
     * @return - true, if the controller can perform video recording.
     */
    public boolean hasVideoCaptureCapabilities() {
        return mVideoUseCase != null;
    }

    /**
     * Changes current flash mode in the order AUTO -> ON -> OFF -> AUTO. FlashMode can be:
     * ON - flash will always go on
     * OFF - flash will always go off
     * AUTO - based on current scene camera will prioritize flash on that way so the image will be bright.
     */
    public void cycleFlashMode() {
        // The current mode is read from the bound image use case. If setFlashMode ignores the
        // request, the cycle does not advance.
        int flashMode = mImageUseCase.getFlashMode();

        switch (flashMode) {
            case ImageCapture.FLASH_MODE_AUTO:
                setFlashMode(ImageCapture.FLASH_MODE_ON);
                break;
            case ImageCapture.FLASH_MODE_ON:
                setFlashMode(ImageCapture.FLASH_MODE_OFF);
                break;
            case ImageCapture.FLASH_MODE_OFF:
                setFlashMode(ImageCapture.FLASH_MODE_AUTO);
                break;
            default:
                break;
        }
    }

    /**
     * If the camera application has torch mode implemented, use this function to toggle torch mode.
     */
    @SuppressLint("RestrictedApi")
    public void toggleCameraTorch() {
        LiveData<Integer> torchInfo = getTorchState();
        if (isFlashAvailable() && mCameraControl != null && torchInfo != null) {
            // The torch is turned on when the current state is 0 (TorchState.OFF), and off
            // otherwise.
            mCameraControl.enableTorch(torchInfo.getValue() == 0);
        }
    }

    /**
     * Method checks, if the camera use case is requested by controller.
     *
     * @param useCase requested camera usecase via binary operation.
     * @return true, if the usecase was requested
     */
    public boolean isUseCaseRequested(@UseCase int useCase) {
        // Every bit of the argument must be set. With mUseCase = PREVIEW | IMAGE_CAPTURE (3),
        // asking for VIDEO_CAPTURE (4) gives 3 & 4 = 0, so false. USE_CASE_NONE (0) always yields
        // true.
        return (mUseCase & useCase) == useCase;
    }

    /**
     * Adds CameraFacingChanged callback to the list.
     */
    public void registerCameraFacingChangedCallback(@NonNull CameraFacingChangedCallback callback) {
        mCameraFacingChangedCallbacks.add(callback);
    }

    public void unregisterCameraFacingChangedCallback(@NonNull CameraFacingChangedCallback callback) {
        mCameraFacingChangedCallbacks.remove(callback);
    }

    /**
     * If the class user wants to make image analysis, he must set callback which will be executed on each frame snapshot taken.
     */
    public void setImageAnalysisCallback(@NonNull ImageAnalyzeCallback onImageAnalysisCallback) {
        mOnImageAnalysisCallback = onImageAnalysisCallback;
    }

    /**
     * If there was a callback for image analysis and the application does not need it anymore, this function removes it.
     */
    public void clearOnImageAnalysisCallback() {
        mOnImageAnalysisCallback = null;
    }

    /**
     * Registry for result listener after the media was captured. The result can base of error or success file save.
     * @param onCameraResultCallback callback handler for result.
     */
    public void registerOnResultSavedCallback(OnCameraResultCallback onCameraResultCallback) {
        mOnCameraResultCallbacks.add(onCameraResultCallback);
    }

    public void unregisterOnResultSavedCallback(OnCameraResultCallback onCameraResultCallback) {
        mOnCameraResultCallbacks.remove(onCameraResultCallback);
    }

    /**
     * Adds flash mode callback to the list.
     */
    public void registerFlashModeChangedCallback(@NonNull FlashModeChangedCallback callback) {
        mFlashModeChangedCallbacks.add(callback);
    }
    
    public void unregisterFlashModeChangedCallback(FlashModeChangedCallback callback) {
        mFlashModeChangedCallbacks.remove(callback);
    }

    /*
    private invoking methods 
     */

    private void invokeOnCaptureSuccess(File file, MediaType mediaType) {
        // Listeners run in registration order on the thread of the capture callback.
        for (OnCameraResultCallback callback : mOnCameraResultCallbacks) {
            callback.onFileSaved(file, mediaType);
        }
    }

    private void invokeOnCaptureError(String exceptionMsg) {
        for (OnCameraResultCallback callback : mOnCameraResultCallbacks) {
            callback.onError(exceptionMsg);
        }
    }

    private void invokeCameraFacingChanged() {
        for (CameraFacingChangedCallback callback : mCameraFacingChangedCallbacks) {
            callback.cameraFacingSet(mLensFacing);
        }
    }
    
    private void invokeFlashModeChanged() {
        for (FlashModeChangedCallback callback : mFlashModeChangedCallbacks) {
            callback.flashModeChanged(mFlashMode);
        }
    }

    public interface OnCameraStartedCallback {
        /**
         * Should be called once the {@link #mLifecycleOwner} is ready and camera is fully initialized.
         */
        void onCameraStarted();
        /**
         * Should be called if there is no camera present on device or when there was thrown some
         * general {@link IllegalStateException} during processing of future camera provider object
         * with camera.
         */
        void onCameraFailure();
    }

    /**
     * Result callbacks are invoked on the main thread.
     */
    public interface OnCameraResultCallback {
        /**
         * Invoked on successful image or video capture.
         * @param resultFile file into which the result of the capture was stored in cache.
         * @param mediaType type of stored media.
         */
        void onFileSaved(@NonNull File resultFile, MediaType mediaType);

        /**
         * Error callback in case of video/image capturing failure.
         * @param errorMessage error occurred during capturing of video/image
         */
        void onError(@NonNull String errorMessage);
    }

    public interface ImageAnalyzeCallback {
        void analyze(ImageProxy imageSnapshot);
    }

    public interface CameraFacingChangedCallback {
        void cameraFacingSet(int lensFacing);
    }

    public interface FlashModeChangedCallback {
        void flashModeChanged(int flashMode);
    }
}
