/*
 * Wizard step that shows the call integration form and saves it through a CallIntegrationStorage
 * created on first use. The step is shown only when the wizard flag is on and the calling accounts
 * screen exists. It is also skipped when the mode is already "managed" and the phone permission,
 * the overlay permission and a system-managed PhoneAccount are all in place. On agree the mode
 * becomes "managed" if the phone permission and the account are present; otherwise a dialog names
 * what is missing, and its skip button resets the mode and ends the step's flow. The form is
 * reloaded from storage whenever the step is selected, or resumed while selected.
 */
package cz.dorvezo.wizard;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.storage.CallIntegrationStorage;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.widget.Form;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.LinkedHashSet;

/**
 * Wizard step that switches call integration to the "managed" mode when:
 * 1) the phone permission is granted and
 * 2) the system managed PhoneAccount is registered.
 * Otherwise a dialog explains what is missing and lets the user skip the step.
 */
public class CallIntegrationFragment extends WizardFragment {

    public static final String SAVE_STATE = "save_state";
    protected Form mForm;
    private final static String FORM_NAME = "callIntegrationwizard";
    private CallIntegrationStorage mStorage;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The form layout comes from the theme under FORM_NAME. Every listener its items report is
        // gathered into an ordered set and bound back to the form.
        mForm = Form.inflate(Theme.getForm(FORM_NAME));

        LinkedHashSet<Item.BindingListener> listeners = new LinkedHashSet<>();
        mForm.collectListeners(listeners);
        mForm.bindListeners(listeners);

        // Assumes the host is the forms Activity; another host type fails this cast.
        Activity activity = (Activity) getActivity();

        View view = mForm.getView(activity);
        final View toolbar = view.findViewById(R.id.toolbar);
        // Hides the form's own toolbar when the layout has one.
        if(toolbar != null) toolbar.setVisibility(View.GONE);

        // The content background is set 100 ms later on the handler, not before the view is
        // returned.
        AndroidUtil.handler.postDelayed(() -> {
            setContentViewBackground(view);
        }, 100);

        SoftphoneGuiContext.instance().ensureCallIntegrationInValidState();
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether validation passed; the form is written to storage only in that case.
        outState.putBoolean(SAVE_STATE, save());
    }

    public final boolean save() {
        // Nothing is saved when validation fails, and false tells the caller so.
        if (doValidate()) {
            doSave();
            return true;
        }

        return false;
    }

    protected boolean doValidate() {
        return mForm.validate(getStorage());
    }

    protected void doSave() {
        mForm.save(getStorage());
    }

    public PreferencesStorage getStorage() {
        // Created on first use. The Application is started first if it is not running yet.
        if (mStorage == null) {
            if (!Application.isRunning()) Application.start();
            mStorage = new CallIntegrationStorage();
        }
        return mStorage;
    }

    @Override
    public boolean shouldBeShown() {
        if (!SoftphoneGuiContext.instance().callIntegrationInWizard.get())
            return false;
        if (!TelecomUtil.isCallingAccountListScreenAvailable())
            return false;
        return shouldKeepTheFragment();
    }

    private boolean shouldKeepTheFragment() {
        // In any mode other than "managed" the step is always kept. In "managed" it is kept only
        // while the phone permission, the overlay permission or the system-managed account is
        // missing.
        if (SoftphoneGuiContext.instance().callIntegrationMode.get().equals("managed")) {
            // Don't keep the fragment, if everything is granted
            return !allPermissionsGranted();
        }
        return true;
    }

    private boolean isOverlayPermissionGranted() {
        // Below API 23 drawing overlays needs no runtime grant, so it counts as granted.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(AndroidUtil.getContext());
    }

    private boolean allPermissionsGranted() {
        return isPhonePermissionGranted() && isOverlayPermissionGranted() &&
                TelecomUtil.findSystemManagedPhoneAccountHandle() != null;
    }

    @Override
    public boolean onAgree() {
        boolean permissionsGranted = isPhonePermissionGranted();
        boolean accountRegistered = (TelecomUtil.findSystemManagedPhoneAccountHandle() != null);
        // The overlay permission is not part of this check, unlike allPermissionsGranted used by
        // shouldBeShown.
        if (permissionsGranted && accountRegistered) {
            // Everything is granted
            ((GuiContext) GuiContext.instance()).callIntegrationMode.set("managed");
            return true;
        }

        int message;
        // Picks the message for what is missing: both, only the account, or otherwise only the
        // phone permission.
        if (!permissionsGranted && !accountRegistered) {
            message = R.string.wizard_enable_sys_calling_account_phone_perm_msg;
        } else if (!accountRegistered) {
            message = R.string.wizard_enable_sys_calling_account_msg;
        } else {
            message = R.string.wizard_grant_phone_perm_msg;
        }

        final CallIntegrationFragment fragment = this;
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.call_integration_title)
                .setMessage(message)
                .setNegativeButton(R.string.lbl_manage_subsription, null)
                .setPositiveButton(R.string.wizard_skip, (d, which) -> {
                    // Skip resets the mode to its default and brings the telephony components in
                    // line with it. Then it reports the step finished if a listener is attached.
                    SoftphoneGuiContext.instance().callIntegrationMode.reset();
                    SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
                    if (fragment.getListener() != null) {
                        fragment.getListener().onFragmentFlowFinished(fragment);
                    }
                })
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();

        // Returns false whenever the dialog is shown; only the case with both conditions met
        // returns true.
        return false;
    }

    private boolean isPhonePermissionGranted() {
        return Permissions.PHONE.isGranted();
    }

    /**
     * apply the menu background on the content view
     */
    private void setContentViewBackground(View rootView) {
        View contentView = rootView.findViewById(R.id.content);
        if (contentView != null) {
            contentView.setBackgroundResource(R.color.menu_background_color);
        }
    }

    public void refresh(){
        mForm.load(getStorage());
    }

    @Override
    @NonNull
    public String getHiveID() {
        return "call_integration";
    }

    @Override
    public void onSelected() {
        super.onSelected();
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onSelected already refreshes, so on resume the form is reloaded only for the selected
        // step, which picks up storage changes made while paused.
        if(isSelected()) {
            refresh();
        }
    }
}
