/*
 * Wizard step with a switch for full-screen incoming calls. On Android 10 and newer it appears
 * only while the app cannot draw over other apps. Each switch change writes the preference, and a
 * warning shows when full screen is wanted but the overlay permission is missing. Agreeing with
 * the switch on and no permission opens a dialog that either sends the user to the overlay
 * settings screen or finishes the step. onActivityResult checks the settings result, and the
 * dialog is dismissed on pause or deselection.
 */
package cz.dorvezo.wizard;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

/**
 * A Fragment displayed by Wizard asking user to grant a permission to draw over other apps
 * so that incoming calls can be shown in full screen.
 */
public class FullScreenCallsFragment extends WizardFragment {

    private Switch mSwitch;
    private AlertDialog mDialog;
    private TextView mWarning;
    /**
     * Mirrors the switch and is updated on every change by updateFullscreenState.
     */
    private boolean mFullscreenEnabled = false;
    /**
     * Set once a settings result for this step arrives; it changes the dialog's skip button label
     * to continue.
     */
    private boolean mGotActivityResult = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View ret = inflater.inflate(R.layout.wizard_fullscreen_calls_fragment, container, false);
        mSwitch = ret.findViewById(R.id.fullscreen_switch);
        mSwitch.setOnCheckedChangeListener((compoundButton, b) -> updateFullscreenState());

        mWarning = ret.findViewById(R.id.permission_warning);

        // Called once up front so the preference and the warning match the switch's initial state,
        // since the listener fires only on later changes.
        updateFullscreenState();

        return ret;
    }

    /**
     * Show this fragment only if permission is not granted yet
     *
     * @return true if permission is not granted yet, false otherwise
     */
    @Override
    public boolean shouldBeShown() {
        if(Build.VERSION.SDK_INT < 29){
            // Not displayed by Wizard below Android 10
            return false;
        }
        return !isGranted();
    }

    private void updateFullscreenState() {
        mFullscreenEnabled = mSwitch.isChecked();
        if (mFullscreenEnabled && !isGranted()) {
            mWarning.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the warning's space, so the layout does not shift when it toggles.
            mWarning.setVisibility(View.INVISIBLE);
        }

        SoftphoneGuiContext.instance().incomingCallFullscreen.set(mFullscreenEnabled);
    }

    /**
     * Determine whether the permissions is granted
     *
     * @return true if granted or if Android version is 6 and lower, false otherwise
     */
    private boolean isGranted() {
        // At API 23 and below this reports granted without calling Settings.canDrawOverlays.
        if (Build.VERSION.SDK_INT <= 23) {
            return true;
        }
        return Settings.canDrawOverlays(AndroidUtil.getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with other request codes are ignored.
        if (requestCode != getRequestCode()) {
            return;
        }
        mGotActivityResult = true;
        if (!isGranted()) {
            AndroidUtil.toast(true, AndroidUtil.getString(R.string.wizard_fullscreen_calls_permission_rejected));
        }
    }

    @Override
    public boolean onAgree() {
        // Returns false while the dialog is shown. A switch that is off or a granted permission
        // lets the step pass.
        if (mFullscreenEnabled && !isGranted() && Build.VERSION.SDK_INT >= 23) {
            showDialog();
            return false;
        }
        return true;
    }

    @TargetApi(23)
    private void requestPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + AndroidUtil.getContext().getPackageName()));
        startActivityForResult(intent, getRequestCode());
    }

    private void showDialog() {
        // Any dialog still showing is closed first, so only one is on screen.
        dismissDialog();

        int skipStringId = mGotActivityResult ? R.string.lbl_continue : R.string.wizard_skip;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(AndroidUtil.getString(R.string.wizard_fullscreen_calls_permission_request));
        builder.setNegativeButton(skipStringId, (d, which) -> {
            // Finishes the step even without the permission; the switch preference stays as set.
            getListener().onFragmentFlowFinished(this);
            d.dismiss();
        });
        // Opens the system overlay settings for this package, and the result returns to
        // onActivityResult under this step's request code.
        builder.setPositiveButton(AndroidUtil.getString(R.string.settings), (d, which) -> requestPermission());

        mDialog = builder.create();
        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();
    }

    @Override
    public void onDeselected() {
        super.onDeselected();
        dismissDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is closed on pause, for example when the settings screen opens, and the next
        // showDialog builds a fresh one.
        dismissDialog();
    }

    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    @NonNull
    public String getHiveID() {
        return "overlay_permission";
    }
}
