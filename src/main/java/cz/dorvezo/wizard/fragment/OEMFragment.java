/*
 * Wizard step that, on one detected device manufacturer, sends the user to the app's system
 * details settings through an explanatory dialog. The manufacturer is detected once in the
 * constructor, and shouldBeShown then reads two system properties through reflection. onAgree
 * shows the dialog and keeps the wizard on this step. The positive button opens settings with
 * REQUEST_CODE, and when that result returns while the step is selected, the dialog reappears with
 * its negative button changed from skip to continue. That negative button is the only way the step
 * finishes, through the listener's onFragmentFlowFinished.
 */
package cz.dorvezo.wizard.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OEMFragment extends WizardFragment
{
    /**
     * Fixed request code for the settings launch; unlike the other steps, it does not come from
     * getRequestCode().
     */
    private static final int REQUEST_CODE = 0x00E1;
    private static final Log LOG = new Log(OEMFragment.class);

    private AlertDialog mDialog;
    private OEM mOem;
    /**
     * Once true it stays true for the fragment's life and selects the continue label for the
     * negative button.
     */
    private boolean mGotActivityResult = false;

    public OEMFragment()
    {
        mOem = detectOEM();

        Bundle args = new Bundle();

        args.putInt(KEY_TITLE, R.string.wizard_oem_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.wizard_oem_desc));
        args.putInt(KEY_IMAGE, R.drawable.ic_android_black_24dp);

        setArguments(args);
    }

    @Override
    public boolean shouldBeShown()
    {
        return shouldShowOnOEM(mOem);
    }

    @Override
    public boolean onAgree()
    {
        showDialog();
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The isSelected() check keeps the dialog from reopening when this step is no longer the
        // current one.
        if (requestCode == REQUEST_CODE && isSelected())
        {
            mGotActivityResult = true;
            showDialog();
        }
    }

    private void showDialog()
    {
        // Only one dialog is held at a time; any earlier one is hidden before a new one is built.
        dismissDialog();

        int buttonTextRes = mGotActivityResult ? R.string.lbl_continue : R.string.wizard_skip;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getOEMDialogTitle());
        builder.setMessage(getOEMDialogMessage());
        builder.setNegativeButton(buttonTextRes, (dialog, which) ->
        {
            getListener().onFragmentFlowFinished(this);
            dialog.dismiss();
        });
        builder.setPositiveButton(getOEMDialogPositiveButtonText(), (dialog, which) -> onOEMDialogPositiveButtonClicked());

        mDialog = builder.create();

        ViewUtil.setDialogShowListener(mDialog);
        mDialog.show();

        ((TextView) mDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onDestroy()
    {
        dismissDialog();

        super.onDestroy();
    }

    @Override
    public void onDeselected()
    {
        super.onDeselected();
        dismissDialog();
    }

    private void dismissDialog()
    {
        // The field is cleared after hiding, so a later call to showDialog or onDestroy does not
        // touch the old dialog.
        if (mDialog != null)
            mDialog.hide();

        mDialog = null;
    }

    public static OEM detectOEM()
    {
        // Matches Build.MANUFACTURER without regard to case; every other manufacturer gives null,
        // which shouldShowOnOEM treats as false.
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER))
            return OEM.XIAOMI;

        return null;
    }

    public static boolean shouldShowOnOEM(OEM oem)
    {
        if (OEM.XIAOMI.equals(oem))
            return shouldShowOnXiaomi();

        return false;
    }

    private String getOEMDialogTitle()
    {
        if (OEM.XIAOMI.equals(mOem))
            return AndroidUtil.getString(R.string.oem_dialog_title_xiaomi);

        return null;
    }

    private CharSequence getOEMDialogMessage()
    {
        if (OEM.XIAOMI.equals(mOem))
            return Html.fromHtml(AndroidUtil.getString(R.string.oem_dialog_message_xiaomi));

        return null;
    }

    private String getOEMDialogPositiveButtonText()
    {
        if (OEM.XIAOMI.equals(mOem))
            return AndroidUtil.getString(R.string.settings);

        return null;
    }

    private void onOEMDialogPositiveButtonClicked()
    {
        if (OEM.XIAOMI.equals(mOem))
        {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));

            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @SuppressLint("PrivateApi")
    public static boolean shouldShowOnXiaomi()
    {
        try
        {
            final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            final Method get = SystemProperties.getMethod("get", String.class);
            final String miuiVersionCode = (String) get.invoke(SystemProperties, "ro.miui.ui.version.code");
            final String miuiVersionName = (String) get.invoke(SystemProperties, "ro.miui.ui.version.name");
            android.util.Log.d("MIUI", "Version code" + miuiVersionCode + ", MIUI version name" + miuiVersionName);
            // The step shows if the version code is above 10 (for example "12" passes and "10"
            // does not) or the version name contains "V11". Empty or missing values fall through
            // to false.
            if (!TextUtils.isEmpty(miuiVersionCode) && Long.parseLong(miuiVersionCode) > 10)
                return true;
            if (!TextUtils.isEmpty(miuiVersionName) && miuiVersionName.contains("V11"))
                return true;
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
        {
            // Reflection failures are logged and treated as a reason not to show the step.
            LOG.warning("Exception thrown when getting miui version: %s", e);
        }

        return false;
    }

    @NonNull
    @Override
    public String getHiveID() {
        return "oem_fragment";
    }

    public enum OEM
    {
        XIAOMI
    }
}
