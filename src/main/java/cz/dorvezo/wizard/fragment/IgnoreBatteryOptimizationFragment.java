/*
 * Wizard step that sends the user to system settings to exempt the app from battery optimization
 * when incoming calls rely on keeping the app awake. onAgree launches the settings intent with
 * this fragment's request code and keeps the wizard on this step. onActivityResult then sets
 * mGotIntentResult, which stops the step from being offered again. A progress dialog covers the
 * direct exemption request and is dismissed when the step is deselected or paused.
 */
package cz.dorvezo.wizard.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.Util;

public class IgnoreBatteryOptimizationFragment extends WizardFragment
{
    /**
     * Progress dialog for the direct exemption request; it stays null until onAgree first creates
     * one.
     */
    private ProgressDialog mDialog;
    /**
     * Set when a result with this fragment's request code arrives and never cleared, so this
     * instance is not shown again afterwards.
     */
    private boolean mGotIntentResult = false;

    public IgnoreBatteryOptimizationFragment()
    {
        Bundle args = new Bundle();

        args.putInt(KEY_TITLE, R.string.wizard_battery_optimization_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.wizard_ignore_battery_optimizations, AndroidUtil.getString(R.string.app_name)));
        args.putInt(KEY_IMAGE, R.drawable.form_battery_optimization);

        setArguments(args);
    }

    @Override
    public boolean shouldBeShown()
    {
        // Requires API 23 or later, the first level with isIgnoringBatteryOptimizations.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        // The step is skipped only when both checks fail; for example, a global mode other than
        // "keepAwake" still continues if any account keeps the app awake.
        if (!"keepAwake".equals(GuiContext.instance().incomingCallsMode.get()) && !AccountUtil.isAnyAccountKeepAwake())
            return false;
        if (mGotIntentResult)
            return false; //we've already seen it once

        Context context = Application.instance();
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        Intent intent = getIntent();

        // Shown only while the app is not yet exempt and some activity can handle the settings
        // intent.
        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())
                && intent != null
                && intent.resolveActivity(context.getPackageManager()) != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == getRequestCode())
        {

            mGotIntentResult = true;
        }
    }

    @SuppressLint("BatteryLife")
    @Override
    public boolean onAgree()
    {
        Intent intent = getIntent();
        // With no intent, or no activity to handle it, onAgree returns true and the wizard simply
        // advances.
        if (intent != null && intent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            // The direct request action gets a progress dialog, while any other settings intent
            // gets a toast that tells the user how to exempt the app by hand.
            if (intent.getAction().equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
            {
                dismissDialog();
                mDialog = new ProgressDialog(getActivity());
                mDialog.setTitle(Util.getFontSpannableString(getString(R.string.loading_next_screen)));
                mDialog.setMessage(Util.getFontSpannableString(getString(R.string.please_wait)));
                mDialog.show();
            }
            else
            {
                String appName = AndroidUtil.getString(R.string.app_name);
                AndroidUtil.toast(true, AndroidUtil.getString(R.string.wizard_battery_optimization_guide, appName));
            }

            // Returning false keeps the wizard on this step; the outcome arrives in
            // onActivityResult, matched by getRequestCode().
            startActivityForResult(intent, getRequestCode());

            return false;
        }

        return true;
    }

    @Nullable
    private Intent getIntent()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;
        return BatteryOptimizationUtil.getIgnoreBatteryOptimizationIntent();
    }

    @Override
    public void onDeselected()
    {
        super.onDeselected();
        dismissDialog();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        dismissDialog();
    }

    private void dismissDialog()
    {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    @NonNull
    @Override
    public String getHiveID() {
        return "battery_optimization";
    }
}
