package cz.dorvezo.util;

import android.Manifest;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.Permission;

public class Permissions {

  /**
   * Each Permission groups the manifest strings one feature needs, so they are checked and
   * requested together.
   */
  public static final Permission CAMERA = Permission.fromStrings(Manifest.permission.CAMERA);
  public static final Permission CONTACT = Permission.fromStrings(
      Manifest.permission.READ_CONTACTS,
      Manifest.permission.WRITE_CONTACTS
  );
  public static final Permission MICROPHONE = Permission.fromStrings(Manifest.permission.RECORD_AUDIO);
  public static final Permission PHONE = Permission.fromStrings(
      Manifest.permission.CALL_PHONE,
      Manifest.permission.READ_PHONE_STATE
  );
  public static final Permission STORAGE = Permission.fromStrings(
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  );

  public static final Permission LOCATION = Permission.fromStrings(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION);

  /**
   * ACCESS_NOTIFICATION_POLICY exists only from API 23, so it is named only from that level on.
   */
  public static final Permission DND = Build.VERSION.SDK_INT >= 23
      ? Permission.fromStrings(Manifest.permission.ACCESS_NOTIFICATION_POLICY)
      : Permission.fromStrings("");

  /**
   * Method to check if certain permission is granted to application and return true if it's denied.
   *
   * @param permission To be checked
   * @return true if not granted
   */
  public static boolean shouldShowPermissionDeniedSnack(@NonNull String permission) {
    // True means the permission is missing. Despite the name, this only checks and shows nothing.
    return !AndroidUtil.checkPermission(permission);
  }

  /**
   * Will show snackbar when certain permission is denied. This should be called when displaying certain screen.
   * validation is done internally.
   *
   * @param permission      To be checked
   * @param snackMessage    Message of the snack bar
   * @param runnable        The action which should be called when action button is pressed
   * @param parentLayout    The view on which the snack should be shown
   * @param isSettingsLink  Should be set to true when we are informing user that he can change something in settings
   * @param snackActionText The text of the snack action which will be written on the button.
   * @return Snackbar instance if it was successfully shown or null
   */
  public static Snackbar showPermissionDeniedSnack(@NonNull String permission,
      @StringRes int snackMessage, @Nullable Runnable runnable,
      @NonNull View parentLayout, boolean isSettingsLink,
      @NonNull String snackActionText) {
    // Returns null when the permission is granted, so callers must handle null before dismissing.
    if (shouldShowPermissionDeniedSnack(permission)) {
      // LENGTH_INDEFINITE keeps the snack up until its action is pressed or it is dismissed.
      Snackbar snack = Snackbar.make(parentLayout, snackMessage, Snackbar.LENGTH_INDEFINITE);
      snack.getView().setBackgroundColor(AndroidUtil.getColor(R.color.permission_snackbar));
      snack.setActionTextColor(AndroidUtil.getColor(R.color.actionbar_background_color));
      // The runnable runs first, and then the settings screen opens when isSettingsLink is set.
      // Both can happen on one tap.
      snack.setAction(snackActionText, view -> {
        if (runnable != null) {
          runnable.run();
        }
        if (isSettingsLink) {
          Util.showAppSettings();
        }
      });
      ViewUtil.applyFontToSnackbar(snack);
      snack.show();
      return snack;
    } else {
      return null;
    }
  }
}
