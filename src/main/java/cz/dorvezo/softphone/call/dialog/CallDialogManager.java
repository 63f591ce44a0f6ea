/*
 * Creates, configures and shows every in-call dialog on one FragmentManager, using the Context
 * only to resolve title strings. Each show method builds a new dialog, attaches the caller's
 * listener or settings, shows it under a tag equal to the dialog class's simple name, and records
 * it as mCurrentDialog. That record lets callers ask whether a DTMF confirmation is still on
 * screen. The nested interfaces and PickType define how the shown dialogs report their results
 * back.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.Set;

public class CallDialogManager {

    private final Context mContext;
    private final FragmentManager mFragmentManager;

    /**
     * Last dialog shown through this manager; each show method overwrites it and nothing here
     * clears it, so it can refer to a dialog already dismissed, which is why the DTMF check also
     * looks at its lifecycle.
     */
    private BaseDialogFragment mCurrentDialog;

    public CallDialogManager(@NonNull Context context, @NonNull FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    /**
     * Shows the audio route selection dialog
     */
    public void showAudioRouteSelectionDialog() {
        AudioRouteSelectionDialog audioRouteDialog = new AudioRouteSelectionDialog();
        // The fragment tag is the class's simple name, the same pattern every show method follows.
        audioRouteDialog.show(mFragmentManager, AudioRouteSelectionDialog.class.getSimpleName());
        mCurrentDialog = audioRouteDialog;
    }

    /**
     * Shows the SAS verification dialog
     */
    public void showPbxDialog(String senderId, boolean isSipAddress, @NonNull PbxDialogListener listener) {
        // Null and empty sender ids both count as absent.
        boolean hasSenderId = !TextUtils.isEmpty(senderId);
        String title;
        // Picks one of four titles: isSipAddress chooses PBX versus party wording and hasSenderId
        // chooses the named versus unknown variant, e.g. a SIP address with an empty id gets
        // R.string.unknown_pbx.
        if (isSipAddress) {
            title = mContext.getString(hasSenderId ? R.string.pbx_name : R.string.unknown_pbx);
        } else {
            title = mContext.getString(hasSenderId ? R.string.party_name : R.string.unknown_party);
        }

        PbxDialog dialog = new PbxDialog();
        dialog.setPbxDialogListener(listener);
        dialog.setId(senderId).setTitle(title)
                .setPositiveButton(R.string.confirm)
                .setNegativeButton(R.string.cancel);
        dialog.show(mFragmentManager, PbxDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    /**
     * Displays microphone permission denied dialog
     */
    public void showMicPermissionDialog(@NonNull MicPermissionDialogListener listener) {
        MicPermissionDialog dialog = new MicPermissionDialog();
        dialog.setMicPermissionDialogListener(listener);
        dialog.setTitle(mContext.getString(R.string.gsm_permission_denied_title))
                .setMessage(R.string.microphone_denied_permanently)
                .setPositiveButton(R.string.settings)
                .setNegativeButton(R.string.cancel);
        dialog.show(mFragmentManager, MicPermissionDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    /**
     * Shows a dialog displaying the collected dtmf and a button to dial them immediately
     */
    public void showDtmfConfirmationDialog(String dialed, @NonNull DtmfConfirmationDialogListener listener) {
        DtmfConfirmationDialog dialog = new DtmfConfirmationDialog();
        dialog.setDtmfConfirmationDialogListener(listener);
        // The collected digits go into the title through the string's format argument; no message
        // is set, so that view stays hidden.
        dialog.setTitle(mContext.getString(R.string.waiting_dtmf_confirmation_msg, dialed))
                .setPositiveButton(R.string.lbl_dial)
                .setNegativeButton(R.string.lbl_dismiss);
        dialog.show(mFragmentManager, DtmfConfirmationDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    /**
     * Returns true if the dtmf confirmation dialog is showing
     */
    public boolean isDtmfConfirmationDialogShowing() {
        // True only while the last dialog shown here is a DTMF confirmation in the RESUMED state;
        // a paused or dismissed one, or any dialog shown after it, gives false.
        return mCurrentDialog != null
                && mCurrentDialog instanceof DtmfConfirmationDialog
                && mCurrentDialog.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
    }

    /**
     * Shows the no suitable call dialog, used in transfer state
     */
    public void showCallTransferDialog() {
        CallAlertDialog dialog = new CallAlertDialog();
        // Only a positive button is set, so the negative one stays hidden in CallAlertDialog.
        dialog.setTitle(mContext.getString(R.string.no_suitable_calls))
                .setMessage(R.string.att_transfer_group_call)
                .setPositiveButton(R.string.ok);
        dialog.show(mFragmentManager, CallAlertDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    /**
     * Shows the call info dialog
     */
    public void showCallInfoDialog() {
        CallInfoDialog dialog = new CallInfoDialog();
        dialog.show(mFragmentManager, CallInfoDialog.class.getSimpleName());
        mCurrentDialog = dialog;
    }

    /**
     * Shows the call list dialog
     */
    public void showCallListDialog(CallEvent excludedCall, PickType pickType,
                                   CallListItemClickListener listener) {
        CallListDialog callListDialog = new CallListDialog();
        // init hands over the call to leave out of the list, the pick type and the listener in one
        // step before the dialog is shown.
        callListDialog.init(excludedCall, pickType, listener);
        callListDialog.show(mFragmentManager, CallListDialog.class.getSimpleName());
        mCurrentDialog = callListDialog;
    }

    /**
     * Shows the camera switch selection dialog
     */
    public void showCameraSelectionDialog(@NonNull Set<CameraInfo.Position> positions, CameraDialogListener listener) {
        CameraSelectionDialog cameraSelectionDialog = new CameraSelectionDialog();
        cameraSelectionDialog.init(positions, listener);
        cameraSelectionDialog.show(mFragmentManager, CameraSelectionDialog.class.getSimpleName());
        mCurrentDialog = cameraSelectionDialog;
    }

    public interface CameraDialogListener {
        void onCameraSwitchClicked(CameraInfo.Position item);
    }

    public interface CallListItemClickListener {
        void onCallListItemClick(PickType pickMode, CallEvent selectedCall, String callId);
    }

    /**
     * Purpose for which the call list is opened; the value given to showCallListDialog is handed
     * to the list dialog, and the listener interface carries it as pickMode.
     */
    public enum PickType {
        None,
        Conference,
        AttendedTransfer,
        Switch,
        AnotherCall,
        AnotherCallConference
    }

    public interface DtmfConfirmationDialogListener {
        void executeDtmf(boolean execute);
    }

    public interface PbxDialogListener {
        void onSaSVerified(@Nullable String senderId, boolean isSipAddress);
    }

    public interface MicPermissionDialogListener {
        void showSystemSettings();
    }

}
