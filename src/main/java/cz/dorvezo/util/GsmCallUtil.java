/*
 * Routes outgoing GSM calls, answering of a ringing call and changes of the default dialer through
 * one implementation object chosen by SDK level, so callers use plain static methods without
 * version checks. Api21 sends an ACTION_CALL intent to the telecom package or a system dialer.
 * Api23 places calls through TelecomManager and the device's phone accounts, and handles the
 * default-dialer request. Api26 adds answering through TelecomManager. requestDialerPackageChange
 * saves the previous dialer package in the settings hive, and resetDialerPackage reads it back to
 * ask the system to restore it.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallChooseSimDialogActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import java.util.List;

/**
 * Utility methods to make GSM calls.
 */
public class GsmCallUtil {

  // key of hive used for storing values related to calls
  public static final String HIVE_CALL_UTIL = "CALL_UTIL";
  /**
   * Key in HIVE_CALL_UTIL for the dialer package that was default before this app asked for the
   * role; written by requestDialerPackageChange and read by resetDialerPackage.
   */
  public static final String KEY_DEFAULT_DIALER_PACKAGE = "DEFAULT_DIALER_PACKAGE";

  /**
   * Request code used when asking the user to change the default dialer.
   */
  public static final int REQUEST_CODE_CHANGE_DIALER = 54408;

  private static final Log LOG = new Log(GsmCallUtil.class);

  /**
   * Chosen once when the class loads: SDK 26 or higher gets Api26, 23 to 25 gets Api23, and
   * anything lower gets Api21. Each subclass overrides only what its level adds.
   */
  private static final Api21 API = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      ? new Api26()
      : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new Api23() : new Api21();

  /**
   * Perform a call to a phone number / URI string using the phone's GSM network only.
   * <p>
   * If the uri is emergency call --> redirect to native dialler app.
   */
  public static void dialGsm(String number) {
    Uri uri = Uri.fromParts("tel", number, null);

    // With call integration on, emergency numbers skip the account and SIM logic below and go to
    // the telecom helper, and the return stops the number from also being dialed through API.
    if (AndroidUtil.isCallIntegrationEnabled() && TelecomUtil.isEmergencyNumber(uri)) {
      TelecomUtil.performEmergencyCall(uri);
      LOG.warning("Emergency call detected, redirecting to native dialer app.");
      return;
    }

    API.dialGsm(number);
  }

  public static void acceptRingingCall() {
    API.acceptRingingCall();
  }

  /**
   * Yields the app that handles ACTION_CALL for the number: the telecom package if it resolves,
   * else the first handler flagged as a system app, else null.
   */
  @CheckResult
  public static ApplicationInfo getDefaultSystemDialerApplicationInfo(String phoneNumber) {
    return API.getDefaultSystemDialerApplicationInfo(phoneNumber);
  }

  public static void requestDialerPackageChange() {
    API.requestDialerPackageChange();
  }

  public static void resetDialerPackage() {
    API.requestResetDialerPackage();
  }

  public static boolean checkSystemFeature() {
    // Also true on an emulator that reports no telephony feature.
    return Util.checkSystemFeature(PackageManager.FEATURE_TELEPHONY) || Util.isEmulator();
  }

  @TargetApi(21)
  @SuppressWarnings("WeakerAccess")
  private static class Api21 {

    @CheckResult
    public ApplicationInfo getDefaultSystemDialerApplicationInfo(@NonNull String phoneNumber) {
      return getDialerApplicationInfo(phoneNumber, getExpectedDialerPackage());
    }

    private ApplicationInfo getDialerApplicationInfo(@NonNull String phoneNumber, @NonNull String dialerPackage) {
      // Resolves only inside the given package first, and falls back to scanning every handler for
      // a system app when that package has no match.
      Intent intent = new Intent(Intent.ACTION_CALL).setData(Uri.fromParts("tel", phoneNumber, null));
      intent.setPackage(dialerPackage);
      ActivityInfo activityInfo = intent.resolveActivityInfo(AndroidUtil.getContext().getPackageManager(),
          PackageManager.MATCH_DEFAULT_ONLY);
      if (activityInfo == null) {
        return tryFindSystemDialerApplicationInfo(intent);
      } else {
        return activityInfo.applicationInfo;
      }
    }

    public void dialGsm(@NonNull String number) {
      Intent intent = new Intent(Intent.ACTION_CALL);
      intent.setData(Uri.fromParts("tel", number, null));
      intent.setPackage(getExpectedDialerPackage());

      ActivityInfo resolveInfo = intent.resolveActivityInfo(AndroidUtil.getContext().getPackageManager(),
          PackageManager.MATCH_DEFAULT_ONLY);
      // The expected package can't take the intent, so a system dialer is targeted instead.
      if (resolveInfo == null) {
        ApplicationInfo systemDialer = tryFindSystemDialerApplicationInfo(intent);
        if (systemDialer != null) {
          intent.setPackage(systemDialer.packageName);
        } else {
          intent.setPackage(null); // just start an activity which is able to process its viewed URI
        }
      }

      try {
        // NEW_TASK is required because the intent is started from the Application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.instance().startActivity(intent);
      } catch (SecurityException e) {
        //Missing the CALL_PHONE permission
      }
    }

    private ApplicationInfo tryFindSystemDialerApplicationInfo(Intent intent) {
      // Clears the caller's intent package as a side effect, so dialGsm must set the package again
      // after this call. The first system-flagged match in queryIntentActivities order wins.
      intent.setPackage(null);
      List<ResolveInfo> resolveInfos = AndroidUtil.getContext().getPackageManager()
          .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo resolveInfo : resolveInfos) {
        if (resolveInfo.activityInfo.applicationInfo != null
            && (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
          return resolveInfo.activityInfo.applicationInfo;
        }
      }
      return null;
    }

    /**
     * No subclass overrides this, so every level uses it for dialer lookup.
     */
    protected String getExpectedDialerPackage() {
      return "com.android.server.telecom";
    }

    public void acceptRingingCall() {
      // fallback is intentionally empty
    }

    public void requestDialerPackageChange() {
      // fallback is intentionally empty
    }

    public void requestResetDialerPackage() {
      // fallback is intentionally empty
    }

  }

  @TargetApi(23)
  @SuppressWarnings("WeakerAccess")
  private static class Api23 extends Api21 {

    private TelecomManager getTelecomManager() {
      return (TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
    }

    @Override
    public void dialGsm(@NonNull String number) {
      Uri uri = Uri.fromParts("tel", number, null);
      try {
        // Even when a default outgoing account exists, the code below does not call with it
        // directly. One Android account is used directly, and with several the user picks a SIM in
        // CallChooseSimDialogActivity, which gets the number as the string extra "URI".
        PhoneAccountHandle outgoingAccount = getTelecomManager().getDefaultOutgoingPhoneAccount(uri.getScheme());
        if (outgoingAccount == null) {
          // no default outgoing account, let the system handle the call
          getTelecomManager().placeCall(uri, new Bundle());
        } else {
          List<PhoneAccountHandle> androidAccounts = TelecomUtil.getAndroidPhoneAccountHandles();
          if (androidAccounts == null || androidAccounts.size() == 0) {
            // nothing can be done right now
          } else if (androidAccounts.size() == 1) {
            TelecomUtil.callWithAccount(uri, androidAccounts.get(0));
          } else {
            Context context = AndroidUtil.getContext();
            Intent intent = new Intent(context, CallChooseSimDialogActivity.class);
            intent.putExtra("URI", uri.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
          }
        }
      } catch (SecurityException e) {
        //Missing the CALL_PHONE permission
      }
    }

    @Override
    public void requestDialerPackageChange() {
      if (!AndroidUtil.hasContext()) {
        return;
      }

      final Context context = AndroidUtil.getContext();

      Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);

      // An empty number is enough to resolve the ACTION_CALL handler, so this gives the current
      // dialer's info or null.
      ApplicationInfo dialerInfo = getDefaultSystemDialerApplicationInfo("");
      String pkg = dialerInfo != null ? dialerInfo.packageName : null;
      final String pkgName = context.getPackageName();

      // Only a package other than this app's own is saved, so a later request can't replace the
      // stored dialer with this app's name.
      if (pkg != null && !pkg.equals(pkgName)) {
        Instance.Settings.setPrivateValue(HIVE_CALL_UTIL, KEY_DEFAULT_DIALER_PACKAGE, pkg);
      }

      intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.getPackageName());

      // From an Activity the request is started for a result, so the outcome comes back under
      // REQUEST_CODE_CHANGE_DIALER. Other contexts get no result.
      if (context instanceof Activity) {
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_CHANGE_DIALER);
      } else {
        context.startActivity(intent);
      }
    }

    @Override
    public void requestResetDialerPackage() {
      final Context context = AndroidUtil.getContext();
      Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
      // Names the package saved by requestDialerPackageChange, asking the system to make it the
      // default dialer again.
      intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
          Instance.Settings.getPrivateValue(HIVE_CALL_UTIL, KEY_DEFAULT_DIALER_PACKAGE));

      if (context instanceof Activity) {
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_CHANGE_DIALER);
      } else {
        context.startActivity(intent);
      }
    }

  }

  @TargetApi(26)
  private static class Api26 extends Api23 {
    @Override
    @SuppressLint("missingPermission")
    public void acceptRingingCall() {
      TelecomManager telecomManager = (TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
      // Returns silently when the telecom service is absent or ANSWER_PHONE_CALLS isn't granted.
      // This check is what the missing-permission lint suppression relies on.
      if (telecomManager == null || !AndroidUtil.checkPermission(Manifest.permission.ANSWER_PHONE_CALLS)) {
        return;
      }
      telecomManager.acceptRingingCall();
    }
  }

}
