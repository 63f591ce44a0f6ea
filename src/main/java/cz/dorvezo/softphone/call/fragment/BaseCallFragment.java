/*
 * Base for in-call screens that tracks the controlled call from GuiCallHandler, routes the answer,
 * reject, hangup, mute and camera buttons to Instance.Calls, Audio and Video, and tracks
 * microphone, camera and storage permission state. A denied permission goes through
 * onPermissionDenied to showPermissionSnack, which stores the snackbar in a holder and queues the
 * permission in mCheckPermissionOnResume. onResume rechecks the queued permissions and routes
 * newly granted ones to onPermissionGranted, which dismisses the matching snackbar and sets the
 * availability flag. Subclasses draw the camera icon and mute state. The view must be set through
 * setBaseCallViewMvx before a snackbar can be shown, and mCallActionListener must be set before
 * any dialog is shown.
 */
package cz.dorvezo.softphone.call.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.mvxview.BaseCallViewMvx;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class BaseCallFragment extends Fragment implements BaseCallViewMvx.Listener, Listeners.OnMediaStatusChanged, Listeners.OnCallStateChanged, GuiCallHandler.Listener, Permission.OnResult {
    public static final Log LOG = new Log(BaseCallFragment.class);
    /**
     * Holds at most one camera for Front and one for Back. It is filled by enumerateCameras, and
     * other positions are never stored.
     */
    protected Map<CameraInfo.Position, CameraInfo> mCameras;
    /**
     * The three availability flags start false and become true only in onPermissionGranted.
     * onPermissionDenied clears a flag only when its snackbar was shown.
     */
    private boolean mStorageAvailable;
    private boolean mAudioAvailable;
    private boolean mVideoAvailable;
    protected CallEvent mControlledCall;
    protected boolean mConferenceSelected;
    private BaseCallViewMvx mBaseCallViewMvx;
    /**
     * Permissions to recheck in onResume. The set is null rather than empty when nothing is
     * pending.
     */
    private HashSet<String> mCheckPermissionOnResume;

    /**
     * Only the most recent permission snackbar is kept. A newer one replaces the holder without
     * dismissing the older snackbar.
     */
    private SnackBarHolder mSnackbarHolder;

    protected CallActionListener mCallActionListener;

    public interface CallActionListener {
        CallDialogManager getDialogManager();
    }

    private static class SnackBarHolder {
        private String snackPermission;
        private Snackbar snack;

        public SnackBarHolder(@NonNull String snackPermission, @NonNull Snackbar snack) {
            this.snackPermission = snackPermission;
            this.snack = snack;
        }

        /**
         * Dismisses the snackbar and reports true only for the permission it was shown for. The
         * caller uses true to drop the holder.
         */
        protected boolean canDismissSnackForPermission(@NonNull String permission) {
            if (!permission.equals(snackPermission)) {
                return false;
            }
            if (snack != null) {
                snack.dismiss();
            }
            return true;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered with GuiCallHandler until onDestroy, so callbacks can arrive while the
        // fragment has no view.
        GuiCallHandler.getInstance().registerListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Grants given outside the app, for example from the settings screen opened by a snackbar,
        // are only noticed here. Matched permissions are removed after the loop so the set is not
        // modified while it is iterated.
        if (mCheckPermissionOnResume != null) {
            List<String> toRemove = new ArrayList<>();
            for (String permission : mCheckPermissionOnResume) {
                if (AndroidUtil.checkPermission(permission)) {
                    // permission has now been granted
                    onPermissionGranted(permission);
                    toRemove.add(permission);
                }
            }
            mCheckPermissionOnResume.removeAll(toRemove);
            if (mCheckPermissionOnResume.isEmpty()) {
                mCheckPermissionOnResume = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GuiCallHandler.getInstance().unregisterListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no controlled call, the cameras are neither enumerated nor is the icon set.
        if (!updateControlledCall())
            return;
        // The icon is synced first. Cameras are then enumerated again, and the icon is set a
        // second time when outgoing video is available.
        onMediaStatusChanged(mControlledCall);
        enumerateCameras();
        if (Instance.Calls.isVideoAvailable(mControlledCall).outgoing)
            setCameraIcon();
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent callEvent, @NonNull Call.State newState) {
        // once the call is established, check whether the needed permissions are granted
        if (callEvent == mControlledCall && newState == Call.State.Established) {
            if (!AndroidUtil.checkPermission(Manifest.permission.RECORD_AUDIO)) {
                onPermissionDenied(Manifest.permission.RECORD_AUDIO);
            } else if (!AndroidUtil.checkPermission(Manifest.permission.CAMERA) &&
                    Instance.Calls.getDesiredMedia(callEvent).outgoingVideoEnabled) {
                onPermissionDenied(Manifest.permission.CAMERA);
            } else if (!AndroidUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    SoftphoneGuiContext.instance().recordAllCalls.get()) {
                onPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    protected boolean updateControlledCall() {
        // Refreshed on every action because the controlled call can change or end while the
        // fragment is shown. Returns false when there is none.
        mControlledCall = GuiCallHandler.getInstance().getControlledCall();
        return mControlledCall != null;
    }

    protected void setBaseView(BaseCallViewMvx baseCallViewMvx) {
        mBaseCallViewMvx = baseCallViewMvx;
    }

    public abstract void setCameraIcon(Drawable drawable);

    @Override
    public void onCameraClicked() {
        CameraInfo camera = Instance.Video.getCurrentCamera();
        // Toggles between the two stored cameras. Any current camera that is not the Back entry,
        // including null, switches to Back.
        if (mCameras.get(CameraInfo.Position.Back).equals(camera)) {
            switchCamera(CameraInfo.Position.Front);
        } else {
            switchCamera(CameraInfo.Position.Back);
        }
    }

    @Override
    public void onMuteClicked() {
        // Without the microphone, the mute toggle is replaced by a dialog that leads to the app
        // settings.
        if (!isAudioAvaiable()) {
            // show dialog if the microphone permission is missing
            getDialogManager().showMicPermissionDialog(this::onSettingsClicked);
            return;
        }
        boolean isMuted = Instance.Audio.isMuted();
        // The engine is toggled first, and the subclass then mirrors the new state in the UI.
        Instance.Audio.setMuted(!isMuted);
        changeMuteState(!isMuted);
    }

    private void onSettingsClicked() {
        Util.showAppSettings();
    }

    @Override
    public void onHangupClicked() {
        if (!updateControlledCall())
            return;
        // In a presented conference, every call returned for the controlled call's conference is
        // hung up, not only the controlled one.
        if (GuiCallHandler.getInstance().shouldPresentConference()) {
            // if the current call is a part of conference, hangup all the calls that are in the conference
            CallEvent[] allCalls = Instance.Calls.Conferences.getCalls(mControlledCall);
            for (CallEvent call : allCalls) {
                Instance.Calls.hangup(call, "User click in call fragment");
            }
        } else {
            Instance.Calls.hangup(mControlledCall, "User click in call fragment");
        }
        // Cleared so a later action re-reads the controlled call from GuiCallHandler.
        mControlledCall = null;
    }

    public abstract void changeMuteState(boolean isMuted);

    @Override
    public void onMediaStatusChanged(@NonNull CallEvent callEvent) {
        // Events are matched by event id, so status changes of other calls are ignored.
        if (!updateControlledCall() || callEvent.getEventId() != mControlledCall.getEventId())
            return;
        if (!Instance.Calls.isVideoAvailable(callEvent).outgoing)
            setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
        else
            setCameraIcon();
    }

    /**
     * Requests media with video turned off and shows the video-off icon right away, without
     * waiting for a media status event.
     */
    protected void onStopVideoClicked() {
        if (!updateControlledCall())
            return;
        Instance.Calls.setDesiredMedia(mControlledCall, new Call.DesiredMedia(true, false));
        setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
    }

    protected void onStartVideoClicked() {
        // isVideoAvailable may show the camera snackbar, in which case no video is requested.
        if (!isVideoAvailable()) {
            return;
        }
        if (updateControlledCall())
            Instance.Calls.setDesiredMedia(mControlledCall, new Call.DesiredMedia(true, true));
    }

    protected void switchCamera(CameraInfo.Position position) {
        // Without camera access, only the video-off icon is shown and the camera is left
        // unchanged.
        if (!isVideoAvailable()) {
            setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
            return;
        }
        switch (position) {
            // Unknown means no camera, so video is stopped.
            case Unknown:
                onStopVideoClicked();
                break;
            case Front:
                CameraInfo camera = Instance.Video.getCurrentCamera();

                // The engine camera and the icon change only when the current camera differs by id
                // from the stored Front entry; a null current camera counts as different. Video is
                // requested in either case.
                if (camera == null || !AndroidUtil.equals(mCameras.get(CameraInfo.Position.Front).id, camera.id)) {
                    Instance.Video.switchCamera(mCameras.get(CameraInfo.Position.Front).id);
                    setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp));
                }
                onStartVideoClicked();
                break;
            case Back:
                camera = Instance.Video.getCurrentCamera();

                if (camera == null || !AndroidUtil.equals(mCameras.get(CameraInfo.Position.Back).id, camera.id)) {
                    Instance.Video.switchCamera(mCameras.get(CameraInfo.Position.Back).id);
                    setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_rear_24dp));
                }
                onStartVideoClicked();
                break;
        }
    }

    private void setCameraIcon() {
        // Cameras are enumerated lazily because this can run before enumerateCameras.
        if (mCameras == null) {
            enumerateCameras();
        }

        if (Camera.getNumberOfCameras() > 0) {
            CameraInfo currentCamera = Instance.Video.getCurrentCamera();
            if (currentCamera == null)
                return;
            // The icon is chosen by matching the current camera's id against the stored entries.
            // An id matching neither leaves the icon unchanged.
            if (mCameras.get(CameraInfo.Position.Front).id.equals(currentCamera.id)) {
                setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp));
            } else if (mCameras.get(CameraInfo.Position.Back).id.equals(currentCamera.id)) {
                setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_camera_rear_24dp));
            }
        }
    }

    private void enumerateCameras() {
        // Capacity is at least 2 because at most the Front and Back keys are stored.
        mCameras = new HashMap<>(Math.max(2, Camera.getNumberOfCameras()));

        CameraInfo[] camerasInfo = Instance.Video.enumerateCameras();
        // Iterates backwards so that lower-index cameras overwrite later ones. For example, with
        // [Front A, Back B, Front C], C is stored first and A then replaces it, so Front maps to
        // A.
        for (int i = camerasInfo.length - 1; i >= 0; --i) {
            final CameraInfo cameraInfo = camerasInfo[i];
            if (cameraInfo.position == CameraInfo.Position.Front) {
                mCameras.put(CameraInfo.Position.Front, cameraInfo);
            } else if (cameraInfo.position == CameraInfo.Position.Back) {
                mCameras.put(CameraInfo.Position.Back, cameraInfo);
            }
        }
    }

    protected CallDialogManager getDialogManager() {
        return mCallActionListener.getDialogManager();
    }

    protected boolean isRecordingPossible() {
        // True when storage was marked granted. Otherwise the storage snackbar is attempted, and
        // the result is true only if no snackbar resulted.
        return mStorageAvailable || !showPermissionSnack(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onPermission(@NonNull String permission, @NonNull Permission.Status status) {
        // Denials are not handled here; only grants update the flags and the snackbar.
        if (status == Permission.Status.Granted) {
            onPermissionGranted(permission);
        }
    }

    public void setBaseCallViewMvx(BaseCallViewMvx baseCallViewMvx) {
        mBaseCallViewMvx = baseCallViewMvx;
    }

    public void setCallActionListener(CallActionListener callActionListener) {
        mCallActionListener = callActionListener;
    }

    protected boolean isAudioAvaiable() {
        // Falls back to a live permission check, so the microphone counts as available even before
        // any grant callback has set the flag.
        return (mAudioAvailable || Permission.check(Manifest.permission.RECORD_AUDIO));
    }

    protected boolean isVideoAvailable() {
        // Unlike the microphone check, this does not query the permission itself. A false flag
        // leads to a snackbar attempt, and the result is true only if none was shown.
        return mVideoAvailable || !showPermissionSnack(Manifest.permission.CAMERA);
    }

    /**
     * Shows SnackBar if the permission was denied (might be providing a different action).
     *
     * @return true if SnackBar was shown or there is no view or activity, false otherwise
     */
    private boolean showPermissionSnack(String permission) {
        Runnable action;
        boolean shouldShowPermissionRationale = false;
        String actionName;
        View view = getView();
        // Returning true makes callers behave as if the snackbar had been shown.
        if (view == null || getActivity() == null) {
            LOG.warning("Cannot show snack without a view or activity!");
            return true;
        }

        int message;
        // Any permission other than camera and storage gets the microphone text.
        if (permission.equals(Manifest.permission.CAMERA)) {
            message = R.string.camera_denied_permanently;
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            message = R.string.storage_denied_permanently;
        } else {
            message = R.string.microphone_denied_permanently;
        }

        // When Android gives no rationale for the permission, a new request would not show the
        // system dialog, so the action opens the app settings instead.
        if (!Permission.shouldShowPermissionRationale(permission, getActivity())) {
            // no rationale can be shown, so the user is redirected to the settings
            // where the permission can be granted
            actionName = AndroidUtil.getString(R.string.settings);
            action = this::onSettingsClicked;
            shouldShowPermissionRationale = true;
        } else {
            actionName = AndroidUtil.getString(R.string.form_permissions_grant);
            if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                // For the microphone the grant action only unmutes the engine and does not request
                // the permission.
                action = () -> Instance.Audio.setMuted(false);
            } else {
                // The request result comes back through onPermission with this fragment as the
                // callback.
                action = () -> Permission.fromStrings(permission).request(this);
            }
        }

        // The view adjusts its layout before the snackbar is attached to the fragment's view.
        mBaseCallViewMvx.prepareLayoutForSnackBar();
        Snackbar snackBar = Permissions.showPermissionDeniedSnack(permission, message, action, getView(), shouldShowPermissionRationale, actionName);
        if (snackBar != null) {
            mSnackbarHolder = new SnackBarHolder(permission, snackBar);
            // Each shown permission is queued so onResume can detect a grant made in settings.
            if (mCheckPermissionOnResume == null) {
                mCheckPermissionOnResume = new HashSet<>();
            }
            mCheckPermissionOnResume.add(permission);
        }
        return snackBar != null;
    }

    private void canDismissSnackForPermission(@NonNull String permission) {
        // A snackbar for a different permission stays visible and keeps its holder.
        if (mSnackbarHolder != null && mSnackbarHolder.canDismissSnackForPermission(permission)) {
            mSnackbarHolder = null;
        }
    }

    public void onPermissionRequestResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is read at the same index as permissions, so both arrays must have equal
        // length.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                //permission granted
                onPermissionGranted(permissions[i]);
            } else {
                onPermissionDenied(permissions[i]);
            }
        }
    }

    private void onPermissionGranted(String permission) {
        // The snackbar is dismissed before the flags change, so a grant coming from onResume or a
        // request result also removes it.
        canDismissSnackForPermission(permission);

        if ((Manifest.permission.CAMERA.equals(permission))) {
            mVideoAvailable = true;
        } else if ((Manifest.permission.RECORD_AUDIO.equals(permission))) {
            mAudioAvailable = true;
            // unmute in case the microphone was muted while the permission was missing
            Instance.Audio.setMuted(false);
        } else if ((Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))) {
            mStorageAvailable = true;
        }
    }

    private void onPermissionDenied(@NonNull String permission) {
        // A flag is cleared and the UI updated only when the snackbar was actually shown, or when
        // there was no view or activity.
        if (permission.equals(Manifest.permission.CAMERA) && showPermissionSnack(Manifest.permission.CAMERA)) {
            mVideoAvailable = false;
            setCameraIcon(AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO) && showPermissionSnack(Manifest.permission.RECORD_AUDIO)) {
            // show the microphone as muted
            changeMuteState(true);
            mAudioAvailable = false;
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && showPermissionSnack(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mStorageAvailable = false;
        }

        // Every denied permission is queued for the resume check, whether or not a snackbar was
        // shown.
        if (mCheckPermissionOnResume == null)
            mCheckPermissionOnResume = new HashSet<>();
        mCheckPermissionOnResume.add(permission);
    }

    @Override
    public void onRejectClicked() {
        if (updateControlledCall())
            Instance.Calls.rejectIncomingEverywhere(mControlledCall);
    }

    @Override
    public void onAnswerClicked() {
        // An audio answer uses DesiredMedia(true, false), while a video answer asks for video both
        // ways.
        answerCallWithMedia(new Call.DesiredMedia(true, false));
    }

    @Override
    public void onAnswerVideoClicked() {
        answerCallWithMedia(Call.DesiredMedia.videoBothWays());
    }

    private void answerCallWithMedia(Call.DesiredMedia explicitMedia) {
        if (updateControlledCall()) {
            // Answering is delegated to GuiCallHandler and is skipped when no call is controlled.
            GuiCallHandler.getInstance().answerCallFromGui(mControlledCall, explicitMedia);
        }
    }


}
