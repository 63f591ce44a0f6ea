/*
 * Decides when the softphone contact sync may run and keeps the system account in step with the
 * app settings. maybeStartContactSync checks support, preconditions and contact permissions; it
 * then starts ContactInsertTask at once, or first adds an account and starts the task from the
 * addAccount callback. ensureAccountManagerAccountInValidState creates the account through that
 * path when contact injection is on, and removes every softphone account when it is off.
 */
package cz.dorvezo.softphone.contact;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class ContactInsertUtil {

    private static final Log LOG = new Log(ContactInsertUtil.class);


    public static void maybeStartContactSync() {
        LOG.debug("maybeStartContactSync");

        if (!isContactsSyncingSupported()) {
            LOG.debug("Contact syncing not supported, returning.");
            return;
        }

        if (!canStartContactSync()) {
            LOG.debug("Contact syncing not allowed now, returning.");
            return;
        }

        if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS) ||
                !AndroidUtil.checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            LOG.debug("Don't have permissions for contact sync, returning.");
            return;
        }

        final AccountManager am = AccountManager.get(AndroidUtil.getApplicationContext());
        final String accountType = getAccountType();

        // With no account yet, the task would find none and cancel itself, so the account must
        // exist before the task runs.
        int softphoneAccountTypeN = am.getAccountsByType(accountType).length;
        if (softphoneAccountTypeN < 1) {
            // Add Account! The addAccount() callback then starts the insert task.
            am.addAccount(accountType, null, null,
                    null,null,
                    future -> {
                        // The accounts are read again in the callback because the account is
                        // created asynchronously; if it is still missing, no task starts.
                        final Account[] accounts = am.getAccountsByType(accountType);
                        if (accounts.length > 0) {
                            // Found! Set syncable and automatic!
                            ContentResolver.setIsSyncable(accounts[0],
                                    ContactsContract.AUTHORITY, 1);
                            ContentResolver.setSyncAutomatically(accounts[0],
                                    ContactsContract.AUTHORITY, true);
                            ContactInsertTask.tryStartInsertTask();
                        }
                    }, null);
        } else {
            ContactInsertTask.tryStartInsertTask();
        }
    }

    public static void ensureAccountManagerAccountInValidState() {
        if (!isContactsSyncingSupported()) {
            return;
        }

        SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
        // Injection needs both the user setting and at least one enabled registration account.
        boolean injectContacts = ctx.injectAppContacts.get() && Instance.Registration.getEnabledAccountIndexes().length > 0;

        // Check up on the syncing accounts.
        // Initialize account manager.
        final AccountManager am = AccountManager.get(AndroidUtil.getContext());
        Account[] accounts = am.getAccountsByType(AndroidUtil.getString(R.string.softphone_account_type));

        // If sync is enabled
        if (injectContacts) {
            // When no account exists, maybeStartContactSync creates one and starts the first sync,
            // still subject to its own checks.
            if (accounts.length <= 0) {
                // No account present, start the sync which creates one
                maybeStartContactSync();
            }

        } else if (accounts.length > 0) {
            // Check there is not an account hanging around in the Account Manager that
            // might be forgotten and unwanted.
            LOG.debug("Removing account manager accounts");
            // With injection off, every softphone account is removed, since an account left behind
            // would keep its synced contacts.
            for (Account account : accounts) {
                // Remove account
                am.removeAccount(account, null, AndroidUtil.handler);
            }
        }
    }

    /**
     * True only when both the account type and the profile mime type resources contain the
     * application id.
     */
    public static boolean isContactsSyncingSupported() {
        String applicationId = AndroidUtil.getApplicationId();

        return getAccountType().contains(applicationId)
                && getMimeType().contains(applicationId);
    }

    /**
     * Needs loaded preferences, at least one enabled registration account and a free
     * ContactInsertTask slot.
     */
    private static boolean canStartContactSync() {
        return Instance.preferences != null
                && Instance.Registration.getEnabledAccounts().length > 0
                && ContactInsertTask.canStartSync();
    }

    public static String getAccountType() {
        return AndroidUtil.getString(R.string.softphone_account_type);
    }

    public static String getMimeType() {
        return AndroidUtil.getString(R.string.softphone_profile_mime_type);
    }
}
