/*
 * Keeps the app's Telecom phone accounts in step with the configured call integration mode. One
 * strategy object, picked by SDK level, backs every static entry point, and Api21's methods do
 * nothing. Mode "managed" keeps a system-managed account registered, and on P and later
 * "bestEffort" keeps a self-managed one. Accounts the mode does not want are unregistered.
 * Registration uses an app icon and the app name, and points the account at ConnectionService.
 */
package cz.dorvezo.softphone.telecom;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.telecom.PhoneAccountHandle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

public class PhoneAccountUtil {
    private static final Log LOG = new Log(PhoneAccountUtil.class);

    /**
     * This is picked once at class load, and the checks run from newest down so the most specific
     * class wins: SDK 30 gives Api28, SDK 26 gives Api23, SDK 22 gives Api21.
     */
    private static Api21 API = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? new Api28() : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new Api23() : new Api21();

    public static void registerPhoneAccount(boolean self) {
        API.registerPhoneAccount(self);
    }

    /**
     * Ensures that call integration mode reflects what's registered/visible in the system.
     */
    public static void ensureCallIntegrationInValidState() {
        API.ensureCallIntegrationInValidState();
    }

    public static void unregisterAllPhoneAccounts() {
        API.unregisterAllPhoneAccounts();
    }

    public static boolean isSystemDialerIntegrationEnabled() {
        // The setting must be "managed" and AndroidUtil must report system-managed integration
        // enabled; if either fails, the result is false.
        if (!"managed".equals(SoftphoneGuiContext.instance().callIntegrationMode.get())) return false;
        return AndroidUtil.isSystemManagedCallIntegrationEnabled();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class Api21 {

        @SuppressWarnings("MissingPermission")
        public void unregisterSystemManagedPhoneAccounts() {
        }

        @SuppressWarnings("MissingPermission")
        public void unregisterSelfManagedPhoneAccounts() {
        }

        @SuppressWarnings("MissingPermission")
        public void unregisterAllPhoneAccounts() {
        }

        protected void registerPhoneAccount(boolean self) {
        }

        public void ensureCallIntegrationInValidState() {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class Api23 extends Api21 {

        @SuppressWarnings("MissingPermission")
        @Override
        public void unregisterSystemManagedPhoneAccounts() {
            // Each pass looks up and unregisters one handle until the lookup returns null, so
            // every matching account is removed, however many there are.
            while (true) {
                PhoneAccountHandle handle = TelecomUtil.findSystemManagedPhoneAccountHandle();
                if (handle == null) {
                    return;
                }
                AndroidUtil.getTelecomManager().unregisterPhoneAccount(handle);
            }
        }

        @SuppressWarnings("MissingPermission")
        @Override
        public void unregisterSelfManagedPhoneAccounts() {
            while (true) {
                PhoneAccountHandle handle = TelecomUtil.findSelfManagedPhoneAccountHandle();
                if (handle == null) {
                    return;
                }
                AndroidUtil.getTelecomManager().unregisterPhoneAccount(handle);
            }
        }

        @SuppressWarnings("MissingPermission")
        @Override
        protected void registerPhoneAccount(boolean self) {
            Context context = AndroidUtil.getApplicationContext();
            Icon icon = null;
            try {
                // Adaptive bitmaps need API 26, so older versions fall back to the launcher mipmap
                // resource, and so does a failed bitmap lookup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    icon = Icon.createWithAdaptiveBitmap(DrawableUtil.getAppActionIconBitmap(context));
                } else icon = Icon.createWithResource(context, R.mipmap.icon);
            } catch (PackageManager.NameNotFoundException e) {
                icon = Icon.createWithResource(context, R.mipmap.icon);
                LOG.error("Failed to load adaptive icon bitmap.", e);
            }
            String appName = AndroidUtil.getString(R.string.app_name);
            // The self flag is passed through: callers pass true when a self-managed account is
            // missing and false for a system-managed one.
            TelecomUtil.registerCallingAccount(appName, appName, icon, new ComponentName(context, ConnectionService.class), self);
        }

        @Override
        public void ensureCallIntegrationInValidState() {
            // This registers only when no system-managed account is found, so repeated calls add
            // no duplicates.
            if ("managed".equals(((GuiContext) GuiContext.instance()).callIntegrationMode.get())) {
                if (TelecomUtil.findSystemManagedPhoneAccountHandle() == null) {
                    registerPhoneAccount(false);
                }
            } else {
                unregisterSystemManagedPhoneAccounts();
            }
            // Below P, self-managed accounts are removed whatever the mode, and this class has no
            // path that registers one.
            unregisterSelfManagedPhoneAccounts();
        }

        @Override
        public void unregisterAllPhoneAccounts() {
            // Below P only system-managed accounts are cleared here.
            unregisterSystemManagedPhoneAccounts();
        }
    }

    /**
     * API 28+
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static class Api28 extends Api23 {

        @Override
        public void ensureCallIntegrationInValidState() {
            if ("managed".equals(((GuiContext) GuiContext.instance()).callIntegrationMode.get())) {
                if (TelecomUtil.findSystemManagedPhoneAccountHandle() == null) {
                    registerPhoneAccount(false);
                }
            } else {
                unregisterSystemManagedPhoneAccounts();
            }
            // The mode is read again. "managed" and "bestEffort" are exclusive, so any mode keeps
            // at most one kind of account, and a mode that is neither removes both.
            if ("bestEffort".equals(((GuiContext) GuiContext.instance()).callIntegrationMode.get())) {
                if (TelecomUtil.findSelfManagedPhoneAccountHandle() == null) {
                    registerPhoneAccount(true);
                }
            } else {
                unregisterSelfManagedPhoneAccounts();
            }
        }

        @Override
        public void unregisterAllPhoneAccounts() {
            // This clears both kinds, matching the two kinds this class can register.
            unregisterSystemManagedPhoneAccounts();
            unregisterSelfManagedPhoneAccounts();
        }
    }
}
