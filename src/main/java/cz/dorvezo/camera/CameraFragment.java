package cz.dorvezo.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.view.PreviewView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlFragment;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

/**
 * Fragment used as camera UI. Provides container for camera preview and image and / or video
 * capture button depending on provided capture mode (see {@link #isImageEnabledDefault()}
 * and {@link #isVideoEnabledDefault()}).
 * <p>
 * Camera facing changes can be observed by registering a listener on {@link CameraXController}
 * via {@link CameraXController#registerCameraFacingChangedCallback(Consumer)}.
 * <p>
 * Flash button behaviour is selected by
 * {@link CameraFragmentInterface#getFlashUiModeSetting()}.
 * <p>
 * If you would like to be notified about flash mode changes, use
 * {@link CameraXController#registerFlashModeChangedCallback(Consumer)}.
 */
public class CameraFragment extends Fragment implements CameraXController.OnCameraResultCallback, SystemUIControlFragment {
    private static final long ANIMATION_FLASH_FAST_MILLIS = 50L;
    private static final long ANIMATION_FLASH_SLOW_MILLIS = 100L;
    private static final Log LOG = new Log(CameraFragment.class);
    public static final String EXTRA_CAPTURE_IMAGE = "_capture_image";
    public static final String EXTRA_CAPTURE_VIDEO = "_capture_video";
    private final int SENSORS_FREQUENCY = 3;
    /**
     * Stays true until restoreButtonState or a facing change reports otherwise.
     */
    private boolean mFlashAvailable = true;

    private PreviewView mPreviewView;
    private ImageView mCaptureButton;
    private ImageView mCloseButton;
    private ImageView mSwitchFacingButton;
    private TextView mHintView;
    private ImageSwitcher mFlashModeButton;
    private LinearLayout mCameraUIContainer;
    private CameraXController mCameraController;
    private boolean mCameraStartAttempted;
    private boolean mVideoEnabledCurrent;

    private Chronometer mRecordingTime;
    private View mRecordingContainer;
    private Drawable mNormalDrawable;
    private Drawable mPressedDrawable;

    private HashMap<Integer, Drawable> mCameraSwitchDrawables;

    private DeviceOrientationCatcher mDeviceOrientationCatcher;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // System bars are restored in onDestroyView.
        getSystemUIControlProvider().getSystemUIController().hideSystemBars();
        final View view = inflater.inflate(R.layout.fragment_camera, container, false);
        mPreviewView = view.findViewById(R.id.camera_preview);
        mHintView = view.findViewById(R.id.hint);
        initButtons(view);
        // Buttons stay hidden until the camera is ready and restoreButtonState shows the ones that
        // apply. initButtons must run first because this uses the views it looks up.
        hideButtons();
        // Needs mCaptureButton from initButtons.
        initDrawables(view);
        initBottomControls(view);
        initRecordingVariables(view);
        return view;
    }

    private void initBottomControls(@NonNull View view) {
        mCameraUIContainer = view.findViewById(R.id.camera_ui_container);
        // Bottom padding follows the system bar inset. The observer ends with the view lifecycle.
        getSystemUIControlProvider().getSystemUIController().getSystemBarsInsets().observe(getViewLifecycleOwner(), insets -> mCameraUIContainer.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom()));
    }

    /**
     * Sets the image analysis callback on the camera controller, if the camera has been created
     * @param callback Callback to receive results
     */
    public void setOnImageAnalyzeCallback(@NonNull final CameraXController.ImageAnalyzeCallback callback) {
        // Does nothing before the camera is created. The callback is not kept for later.
        if (mCameraController != null)
            mCameraController.setImageAnalysisCallback(callback);
    }

    /**
     * Removes the image analysis callback from the camera controller, if the camera has been created
     */
    public void clearOnImageAnalyzeCallback() {
        if (mCameraController != null)
            mCameraController.clearOnImageAnalysisCallback();
    }

    /**
     * Starts camera with use cases requested by the hosting {@link CameraFragmentInterface} and listens for outcome with {@link CameraXController.OnCameraStartedCallback}
     *
     * @param callback Callbacks that are invoked on start success or failure
     */
    protected void startCamera(@NonNull CameraXController.OnCameraStartedCallback callback) {
        if (isCameraStarted()) {
            // We have already started the camera
            return;
        }

        // Set before the controller is built, so that isCameraStarted returns true from here on
        // and later posted start attempts return early.
        mCameraStartAttempted = true;
        mCameraController = new CameraXController(
                CameraFragment.this,
                callback,
                mPreviewView,
                getFragmentInterface().getCameraUseCase(),
                getFragmentInterface().getFlashUiModeSetting());

        mCameraController.registerOnResultSavedCallback(this);
    }

    /**
     * @return Indicates whether camera has been started, or attempted to start
     */
    protected boolean isCameraStarted() {
        // True as soon as a start has been attempted, even if the controller later reports
        // failure. The camera is therefore started at most once per view, until onDestroyView
        // clears both fields.
        return mCameraController != null || mCameraStartAttempted;
    }

    private void showCameraMissingAndFinish() {
        AndroidUtil.toast(true, R.string.login_scan_camera_missing);
        requireActivity().finish();
    }

    private void initDrawables(View view) {
        // mutate() gives each drawable its own state, so tinting the pressed copy leaves the
        // normal one and other users of the resource untouched.
        mNormalDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        mPressedDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        DrawableCompat.setTint(mPressedDrawable, AndroidUtil.getColor(R.color.capture_pressed_color));
        final StateListDrawable captureBtnDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so it has to be added after the pressed state.
        captureBtnDrawable.addState(new int[]{android.R.attr.state_pressed}, mPressedDrawable);
        captureBtnDrawable.addState(new int[]{}, mNormalDrawable);
        mCaptureButton.setImageDrawable(captureBtnDrawable);
        mCaptureButton.setBackground(AndroidUtil.getDrawable(R.drawable.ic_cam_click_bg));
        mCameraSwitchDrawables = new HashMap<>();
        // Keys are CameraSelector lens-facing values. Any other value gives null, which clears the
        // button image.
        mCameraSwitchDrawables.put(CameraSelector.LENS_FACING_FRONT, AndroidUtil.getDrawable(R.drawable.ic_camera_front_48dp));
        mCameraSwitchDrawables.put(CameraSelector.LENS_FACING_BACK, AndroidUtil.getDrawable(R.drawable.ic_camera_rear_48dp));
    }

    private void initRecordingVariables(View view) {
        mRecordingContainer = view.findViewById(R.id.recording_container);
        mRecordingContainer.setVisibility(View.GONE);
        ImageView recordingColorCircle = view.findViewById(R.id.recording_icon);
        Drawable circleDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        DrawableCompat.setTint(circleDrawable, AndroidUtil.getColor(R.color.capture_pressed_color));
        recordingColorCircle.setImageDrawable(circleDrawable);
        mRecordingTime = view.findViewById(R.id.recording_time);
    }

    private boolean isVideoEnabledDefault() {
        // 4 is the video capture use case bit
        return getArguments() != null &&
                getArguments().getBoolean(EXTRA_CAPTURE_VIDEO) &&
                (getFragmentInterface().getCameraUseCase() & 4) == 4;
    }

    private boolean isImageEnabledDefault() {
        // 2 is the image capture use case bit
        return getArguments() != null &&
                getArguments().getBoolean(EXTRA_CAPTURE_IMAGE) &&
                (getFragmentInterface().getCameraUseCase() & 2) == 2;
    }

    private void initButtons(View view) {
        mCaptureButton = view.findViewById(R.id.btn_capture);

        if (isImageEnabledDefault()) {
            mCaptureButton.setOnClickListener(this::onCaptureClick);
        }

        mCloseButton = view.findViewById(R.id.btn_close);
        mCloseButton.setOnClickListener(v -> {
            // Close camera by finishing the activity
            requireActivity().finish();
        });
        mCaptureButton.setOnTouchListener(this::onCaptureButtonTouch);

        if (isVideoEnabledDefault()) {
            // Start recording video on long press, stop when released
            mCaptureButton.setOnLongClickListener(this::onCaptureLongClick);
        }
        initFlashButton(view);
        mSwitchFacingButton = view.findViewById(R.id.camera_switch);
        mSwitchFacingButton.setOnClickListener(this::onFacingSwitchButtonClicked);
    }

    private void initFlashButton(View view) {
        mFlashModeButton = view.findViewById(R.id.btn_flash);
        int flashUiModeSetting = getFragmentInterface().getFlashUiModeSetting();
        // 0: flash UI disabled
        if (flashUiModeSetting == CameraXController.FLASH_UI_NONE)
            return;
        mFlashModeButton.setOnClickListener(this::onFlashModeButtonClicked);
        // ImageSwitcher needs its factory before any setImageDrawable call. flashModeChanged below
        // and the flash mode callback depend on this order.
        mFlashModeButton.setFactory(this::getFlashImageView);
        Context context = getContext();
        mFlashModeButton.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.in));
        mFlashModeButton.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.out));
        // 2: torch only
        if (flashUiModeSetting == CameraXController.FLASH_UI_TORCH) {
            // Torch is unaffected by camera changes. We can set the flash UI right away
            flashModeChanged(ImageCapture.FLASH_MODE_OFF);
        }
    }

    private void hideButtons() {
        mCaptureButton.setVisibility(View.GONE);
        mFlashModeButton.setVisibility(View.GONE);
        mSwitchFacingButton.setVisibility(View.GONE);
    }

    private void restoreButtonState() {
        if (getFragmentInterface().shouldShowCapturingUi()) {
            mCaptureButton.setVisibility(View.VISIBLE);

            // The switch button is shown only when both a front and a back camera exist.
            if (CameraXController.isCameraAvailable(CameraSelector.LENS_FACING_FRONT) &&
                    CameraXController.isCameraAvailable(CameraSelector.LENS_FACING_BACK)) {
                mSwitchFacingButton.setVisibility(View.VISIBLE);
                // mCameraController must be non-null here. Callers run only after onCameraReady,
                // because until then the buttons stay hidden.
                mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables.get(mCameraController.getCameraFacing()));
            } else {
                mSwitchFacingButton.setVisibility(View.GONE);
            }
        } else {
            mCaptureButton.setVisibility(View.GONE);
            mSwitchFacingButton.setVisibility(View.GONE);
        }

        // Without flash hardware on the current camera, the button is hidden and mFlashAvailable
        // is set to false, so clicks are ignored.
        if (getFragmentInterface().getFlashUiModeSetting() != CameraXController.FLASH_UI_NONE &&
                mCameraController.isFlashAvailable()) {
            mFlashModeButton.setVisibility(View.VISIBLE);
            flashModeChanged(mCameraController.getFlashMode());
        } else {
            setFlashAvailable(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attemptCameraStart();
    }

    private void updateVideoCaptureUI() {
        updateVideoEnabledState();

        // INVISIBLE keeps the container's layout space. It starts out GONE.
        if (mCameraController.isCapturingVideo()) {
            mRecordingContainer.setVisibility(View.VISIBLE);
        } else {
            mRecordingContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void updateVideoEnabledState() {
        // Video is allowed only when the arguments and use case request it and the current camera
        // supports it. The value is recomputed on camera ready and on every facing change.
        mVideoEnabledCurrent = isVideoEnabledDefault() &&
                mCameraController.hasVideoCaptureCapabilities();

        if (mVideoEnabledCurrent) {
            mHintView.setVisibility(View.VISIBLE);
            // With image capture also enabled, the hint mentions holding for video, because a
            // short tap takes a photo.
            mHintView.setText(isImageEnabledDefault() ? R.string.lbl_hold_for_video : R.string.lbl_hold_to_capture_video);
            // Replaces the long-click listener set in initButtons, so the capability check decides
            // whether a long press records.
            mCaptureButton.setOnLongClickListener(this::onCaptureLongClick);
            LOG.info("Video enabled");
        } else {
            mHintView.setVisibility(View.GONE);
            mCaptureButton.setOnLongClickListener(null);
            LOG.info("Video disabled");
        }
    }

    private void createOrientationCatcher() {
        mDeviceOrientationCatcher = new DeviceOrientationCatcher(requireContext(), 10);
        mDeviceOrientationCatcher.setChangedCallback(orientation -> mCameraController.setOrientation(orientation));
        mDeviceOrientationCatcher.startCatching(SENSORS_FREQUENCY);
    }

    private void attemptCameraStart() {
        if (isCameraStarted()) {
            return;
        }

        // onViewCreated runs before the fragment is resumed, so this check fails there. The camera
        // is then started by the call posted from onResume, which runs once the lifecycle has
        // reached RESUMED.
        if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            startCamera(new CameraXController.OnCameraStartedCallback() {
                @Override
                public void onCameraStarted() {
                    onCameraReady();
                }

                @Override
                public void onCameraFailure() {
                    showCameraMissingAndFinish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The catcher exists only after onCameraReady, which starts it itself. This call resumes
        // catching after onPause stopped it.
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.startCatching(SENSORS_FREQUENCY);
        }

        // Start camera in handler so it runs after the current lifecycle callbacks have finished
        AndroidUtil.handler.post(this::attemptCameraStart);
    }

    @Override
    public void onPause() {
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.stopCatching();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.stopCatching();
        }
        getSystemUIControlProvider().getSystemUIController().restoreSystemBars();

        // Clearing both fields lets the next view of this fragment start the camera again.
        if (isCameraStarted()) {
            mCameraController = null;
            mCameraStartAttempted = false;
        }
        super.onDestroyView();
    }

    private void setFlashAvailable(boolean flashAvailable) {
        if (!flashAvailable) {
            mFlashAvailable = false;
            mFlashModeButton.setVisibility(View.GONE);
        } else {
            mFlashAvailable = true;
            mFlashModeButton.setVisibility(View.VISIBLE);
        }
    }

    private void onCameraReady() {
        // Callbacks are registered before the host is told the camera has started.
        mCameraController.registerCameraFacingChangedCallback(CameraFragment.this::cameraFacingSet);
        mCameraController.registerFlashModeChangedCallback(CameraFragment.this::flashModeChanged);
        updateVideoEnabledState();
        createOrientationCatcher();

        /*
         Button state is restored through View.post(...), so the view manipulation
         runs later on the main thread instead of directly from this callback.
         */
        mPreviewView.post(CameraFragment.this::restoreButtonState);

        // Notify that camera has been started
        getFragmentInterface().onCameraStarted();
    }

    private void onCaptureClick(View view) {
        // Buttons come back through restoreButtonState on touch release (unless a job is still
        // running) or on error.
        hideButtons();
        mCameraController.captureImage();

        // Flash screen on Android >= M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View v = Objects.requireNonNull(getView());
            v.postDelayed(() -> {
                v.setForeground(new ColorDrawable(Color.WHITE));
                v.postDelayed(() -> v.setForeground(null), ANIMATION_FLASH_FAST_MILLIS);
            }, ANIMATION_FLASH_SLOW_MILLIS);
        }
    }

    private boolean onCaptureLongClick(View view) {
        startVideoCapture();
        // Returning true consumes the long press, so releasing the finger does not also fire
        // onCaptureClick and take a photo after the video.
        return true;
    }

    private boolean onCaptureButtonTouch(View view, MotionEvent event) {
        if (mDeviceOrientationCatcher != null) {
            // Every touch event clears the orientation callback, so the controller gets no
            // orientation updates for the whole gesture. Only ACTION_UP and ACTION_CANCEL put the
            // callback back.
            mDeviceOrientationCatcher.setChangedCallback(null);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switchToCapturingUI(view);
                break;

            case MotionEvent.ACTION_UP:
                endVideoCapture();
                switchToIdleUI(view);
                if (mDeviceOrientationCatcher != null) {
                    mDeviceOrientationCatcher.setChangedCallback(orientation -> mCameraController.setOrientation(orientation));
                }

                // This must come after switchToIdleUI, because restoreButtonState makes the
                // buttons visible again.
                if (mCameraController.isJobInProgress()) {
                    // Keep buttons hidden while a capture is still in progress
                    hideButtons();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mDeviceOrientationCatcher != null) {
                    mDeviceOrientationCatcher.setChangedCallback(orientation -> mCameraController.setOrientation(orientation));
                }
                break;
        }

        // Do not consume event. If this method consumes the event by returning true, click and LongClick will not be called.
        return false;
    }

    private void startVideoCapture() {
        if (!mVideoEnabledCurrent) return;

        if (mCameraController.startVideoCapture()) {
            // Base set to now, so the chronometer counts from zero.
            mRecordingTime.setBase(SystemClock.elapsedRealtime());
            mRecordingTime.start();
        } else {
            Toast.makeText(getContext(), R.string.lbl_video_capture_failed, Toast.LENGTH_SHORT).show();
        }
        // Runs on success and failure, so the recording container matches isCapturingVideo.
        updateVideoCaptureUI();
    }

    private void endVideoCapture() {
        if (!mVideoEnabledCurrent) return;
        mRecordingTime.stop();
        mCameraController.endVideoCapture();
    }

    private void onFacingSwitchButtonClicked(View view) {
        mCameraController.switchCameraFacing();
    }

    private void onFlashModeButtonClicked(View view) {
        if (!mFlashAvailable) return;

        // 2: torch only
        if (getFragmentInterface().getFlashUiModeSetting() == CameraXController.FLASH_UI_TORCH)
            mCameraController.toggleCameraTorch();
        else
            mCameraController.cycleFlashMode();
    }

    private void cameraFacingSet(int lensFacing) {
        mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables.get(lensFacing));
        // Flash availability depends on the lens, so it is checked again after each switch.
        setFlashAvailable(mCameraController.isFlashAvailable());
        updateVideoEnabledState();
    }

    private void flashModeChanged(@ImageCapture.FlashMode int flashMode) {
        switch (flashMode) {
            case ImageCapture.FLASH_MODE_AUTO:
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_auto));
                break;
            case ImageCapture.FLASH_MODE_ON:
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_on));
                break;
            case ImageCapture.FLASH_MODE_OFF:
            default:
                // OFF and any unknown mode share this icon. In torch-only mode it shows the torch
                // icon instead.
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(getFragmentInterface().getFlashUiModeSetting() == CameraXController.FLASH_UI_TORCH ? R.drawable.ic_flash_torch : R.drawable.ic_flash_off));
                break;
        }
    }

    @Override
    public void onFileSaved(@NonNull File file, MediaType capturedMediaType) {
        updateVideoCaptureUI();
        getFragmentInterface().onCameraResult(file, capturedMediaType);
    }

    @Override
    public void onError(@NonNull String message) {
        // Stops the chronometer and brings back the buttons hidden at capture start.
        mRecordingTime.stop();
        updateVideoCaptureUI();
        LOG.error("Error saving capture result. Message: " + message);
        Toast.makeText(getContext(), getString(R.string.camerax_error_saving_capture), Toast.LENGTH_SHORT).show();
        restoreButtonState();
    }

    /**
     * Animate capture button icon and set it to normal drawable. Restores buttons states.
     *
     * @param view Capture button
     */
    private void switchToIdleUI(View view) {
        animateView(view, R.anim.zoom_in);
        mCaptureButton.setImageDrawable(mNormalDrawable);
        restoreButtonState();
    }

    /**
     * Animate capture button icon and set it to pressed drawable. Hides flash and facing switch buttons.
     *
     * @param view Capture button
     */
    private void switchToCapturingUI(View view) {
        animateView(view, R.anim.zoom_out);
        mCaptureButton.setImageDrawable(mPressedDrawable);
        mFlashModeButton.setVisibility(View.GONE);
        mSwitchFacingButton.setVisibility(View.GONE);
    }

    private void animateView(View view, @AnimRes int animation) {
        Context context = getContext();
        Animation anim = AnimationUtils.loadAnimation(context, animation);
        view.bringToFront();
        // Keeps the last animation frame after the animation ends, so the button stays zoomed
        // until the next animation.
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    private ImageView getFlashImageView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // ImageSwitcher is a FrameLayout, so the children use FrameLayout params and fill the
        // switcher.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /**
     * Interface class for containing parent Activity. Lets client provide camera use cases for
     * this Fragment (or overridden version) as well as the flash UI settings.
     * <p>
     *     If {@link #shouldShowCapturingUi()} return <code>false</code>, buttons for capture
     *     and changing camera facing will be hidden
     * </p>
     */
    public interface CameraFragmentInterface {
        /**
         * @return Camera use cases. Any combination of {@link CameraXController#IMAGE_ANALYSIS},
         * {@link CameraXController#VIDEO_CAPTURE} and {@link CameraXController#IMAGE_CAPTURE} use cases.
         */
        int getCameraUseCase();

        /**
         * @return Flash button behaviour. One of the following values
         * {@link CameraXController.FlashUISettings#FLASH_DISABLED}
         * {@link CameraXController.FlashUISettings#STANDARD_FLASH}
         * {@link CameraXController.FlashUISettings#TORCH_ONLY}
         */
        @CameraXController.FlashUiMode int getFlashUiModeSetting();

        /**
         * Called when camera has been started successfully
         */
        default void onCameraStarted() {
            // Default implementation is empty. Override this to handle camera started callback
        }

        /**
         * Called when video or image has been captured successfully. The fragment is not in
         * charge of any processing, simply use the passed file to complete any other use cases.
         * @param mediaFile Captured media file
         * @param capturedMediaType type of the captured media
         */
        default void onCameraResult(File mediaFile, MediaType capturedMediaType) {
            // Default implementation is empty. Override this to listen for camera result
        }

        /**
         * @return Whether to show capture and camera facing switch buttons
         */
        boolean shouldShowCapturingUi();
    }

    private CameraFragmentInterface getFragmentInterface() {
        // The host activity must implement CameraFragmentInterface, otherwise this cast throws.
        // requireActivity throws when the fragment is not attached.
        return (CameraFragmentInterface) requireActivity();
    }
}
