/*
 * Builds and launches the system settings screens that let the user exempt this app from battery
 * optimization, and does nothing below Android M (API 23). getIgnoreBatteryOptimizationIntent
 * picks the per-app request dialog when the app holds the request permission, and otherwise the
 * general optimization list. launchIgnoreOptimizationsFlow starts that intent from the most recent
 * Activity and shows a guide toast when the general list is used. launchResetOptimizationsFlow
 * always opens the general list.
 */
package cz.dorvezo.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;

public class BatteryOptimizationUtil {

    @SuppressLint("BatteryLife")
    @Nullable
    public static Intent getIgnoreBatteryOptimizationIntent() {
        // Below API 23 neither settings action exists, so callers receive null and must handle it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        Intent intent;
        if (hasRequestIgnoreBatteryOptimizationPermission()) {
            intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            // The request action needs the target app as an opaque "package:" URI built from this
            // application's package name.
            Uri packageUri = new Uri.Builder()
                    .scheme("package")
                    .opaquePart(AndroidUtil.getApplication().getPackageName())
                    .build();
            intent.setData(packageUri);
        } else {
            // Fallback screen lists every app, so the user has to find this one by hand.
            intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        }

        return intent;
    }

    public static boolean hasRequestIgnoreBatteryOptimizationPermission() {
        // The SDK check runs first, so checkPermission is never called on versions without the
        // permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AndroidUtil.checkPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
    }

    public static void launchIgnoreOptimizationsFlow() {
        // A request code of -1 selects a plain startActivity with no result.
        launchIgnoreOptimizationsFlow(-1);
    }

    public static void launchIgnoreOptimizationsFlow(int requestCode) {
        final Activity activity = Activity.getLast();
        // Starting an intent needs a live activity; with none the call silently does nothing.
        if (activity == null) {
            return;
        }
        final Intent intent = getIgnoreBatteryOptimizationIntent();
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // The general list does not point at this app, so a long toast tells the user which entry
        // to change.
        if (intent.getAction().equals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) {
            final String appName = AndroidUtil.getString(R.string.app_name);
            AndroidUtil.toast(true, AndroidUtil.getString(R.string.wizard_battery_optimization_guide, appName));
        }

        // Only positive codes use startActivityForResult; 0 and negative values fall back to
        // startActivity.
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void launchResetOptimizationsFlow() {
        final Activity activity = Activity.getLast();
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        final String action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
        final Intent intent = new Intent(action);
        // Without this check startActivity would throw ActivityNotFoundException when no settings
        // app handles the action.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
