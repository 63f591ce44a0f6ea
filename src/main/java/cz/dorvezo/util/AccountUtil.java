/*
 * Helpers around the accounts held by Instance.Registration: listing enabled or disabled accounts
 * as ListData or key/value items, copying all accounts, reading per-account flags by id, and
 * answering questions across all accounts or the default one. Lookups in try-with-resources close
 * the account after reading, and getAccounts returns clones instead of the registry's objects.
 * Lombok's @SneakyThrows lets checked exceptions from close() propagate without a throws clause.
 * Flags are stored as strings, with "1" meaning enabled, and several checks combine account values
 * with global GuiContext settings.
 */
package cz.dorvezo.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.settings.ListData;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class AccountUtil {
    public static List<ItemData<String>> getEnabledAccountsKeyValue() {
        return Util.convertToKeyValue(getEnabledAccounts());
    }

    public static List<ItemData<String>> getDisabledAccountsKeyValue() {
        return Util.convertToKeyValue(getDisabledAccounts());
    }

    /**
     * Walks enabled indexes in the order Registration returns them. Each account is closed right
     * after its ListData is built, so only the extracted values leave the loop.
     */
    @SneakyThrows
    public static List<ListData> getEnabledAccounts() {
        ArrayList<ListData> result = new ArrayList<>();
        for (int index : Instance.Registration.getEnabledAccountIndexes()) {
            try (final AccountXml account = Instance.Registration.getAccount(index)) {
                result.add(getData(account));
            }
        }
        return result;
    }

    /**
     * Sized by getAccountCount and filled for every index from 0 to count-1, whether the account
     * is enabled or not. Each entry is a clone rather than the registry's own object.
     */
    public static AccountXml[] getAccounts() {
        AccountXml[] accounts = new AccountXml[Instance.Registration.getAccountCount()];
        for (int i=0; i < accounts.length; i++){
            accounts[i] = Instance.Registration.getAccount(i).clone();
        }
        return accounts;
    }

    @Nullable
    public static String saveAccount(@NonNull AccountXml account) {
        return Instance.Registration.saveAccount(account);
    }

    @SneakyThrows
    public static List<ListData> getDisabledAccounts() {
        ArrayList<ListData> result = new ArrayList<>();
        for (int index: Instance.Registration.getDisabledAccountIndexes()) {
            try (final AccountXml account = Instance.Registration.getAccount(index)) {
                result.add(getData(account));
            }
        }
        return result;
    }

    /**
     * Gets account name
     * @param id of the account
     * @return human readable name of the account
     */
    @Nullable
    @SneakyThrows
    public static String getAccountName(String id) {
        // An unknown id returns null. The title wins, and an empty or null title falls back to the
        // username, which may itself be empty.
        try (final AccountXml account = Instance.Registration.getAccount(id)) {
            if (account == null) {
                return null;
            }

            String accountName = account.getString("title");
            if (TextUtils.isEmpty(accountName)) {
                accountName = account.getString("username");
            }

            return accountName;
        }
    }

    /**
     * Maps the effective incoming-calls mode to the ListData enum: "push" gives Push, "keepAwake"
     * gives Background, and anything else, including null, gives Off. The account counts as
     * default when its id equals the registry's default id.
     */
    public static ListData getData(@NonNull AccountXml account) {
        final String title = account.getString("title");
        final String priority = Util.getEffectiveIncomingCallsMode(account);
        final String id = account.getId();
        final boolean isDefault = Util.equals(id, Instance.Registration.getDefaultAccountId());
        ListData.IncomingCallMode icm;
        if (TextUtils.equals(priority, "push")) {
            icm = ListData.IncomingCallMode.Push;
        } else if (TextUtils.equals(priority, "keepAwake")) {
            icm = ListData.IncomingCallMode.Background;
        } else {
            icm = ListData.IncomingCallMode.Off;
        }

        return new ListData(id, icm, title, isDefault, account.getType().toString());
    }

    /* Returns if forwarding enabled for given account */
    @SneakyThrows
    public static boolean isAccountForwardingEnabled(String accountId) {
        try (final AccountXml account = Instance.Registration.getAccount(accountId)) {
            if (account == null) {
                return false;
            }
            boolean isForwardingEnabled = false;
            String forwardingNumber = account.getString("forwardingNumber");
            String forwardingEnabled = account.getString("forwardingEnabled");
            // Account-level forwarding applies when the account has a number and forwardingEnabled
            // is "1". Otherwise the global GuiContext setting decides, which needs both its flag
            // on and a non-empty global number. For example, an account number with flag "0" still
            // returns true if global forwarding is on with a number.
            if (TextUtils.isEmpty(forwardingNumber) || TextUtils.isEmpty(forwardingEnabled) || !forwardingEnabled.equalsIgnoreCase(
                    "1")) {
                if (GuiContext.instance().forwardingEnabled.get() && !TextUtils.isEmpty(GuiContext.instance().forwardingNumber.get())) {
                    isForwardingEnabled = true;
                }
            } else {
                isForwardingEnabled = true;
            }
            return isForwardingEnabled;
        }
    }

    /* Returns if diversion header enabled for given account */
    @SneakyThrows
    public static boolean isAccountLevelDiversionHeaderEnabled(String accountId) {
        try (final AccountXml account = Instance.Registration.getAccount(accountId)) {
            if (account == null) {
                return false;
            }
            boolean isEnabled = false;
            String allowDiversionHeader = account.getString("allowDiversionHeader");
            // Only "1" enables the header; a missing or empty value means false, and no global
            // setting is consulted.
            if (!TextUtils.isEmpty(allowDiversionHeader) && allowDiversionHeader.equalsIgnoreCase("1")) {
                isEnabled = true;
            }
            return isEnabled;
        }
    }

    /**
     * Checks whether auto answer is enabled for account
     *
     * @param accountId account ID
     * @return true if enabled
     */
    @SneakyThrows
    public static boolean isAutoAnswerEnabled(String accountId) {
        try (AccountXml account = Instance.Registration.getAccount(accountId)) {
            if (account == null) {
                return false;
            }

            boolean isEnabled = false;
            String value = account.getString("autoAnswerEnabled");
            // Only exactly "1" enables auto answer; no global setting is consulted.
            if (!TextUtils.isEmpty(value) && value.equals("1")) {
                isEnabled = true;
            }

            return isEnabled;
        }
    }

    public static boolean isAnyAccountKeepAwake() {
        // Because && binds tighter than ||, an enabled account counts if its raw "icm" is
        // "keepAwake", or if it is "auto" while the global mode is "keepAwake". Here the raw
        // setting is read, not the effective mode from Util.
        boolean globalIcm = "keepAwake".equals(GuiContext.instance().incomingCallsMode.get());
        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            final AccountXml account = Instance.Registration.getAccount(i);
            if(Instance.Registration.isAccountEnabled(account.getId())) {
                final String accountIcm = account.getString("icm");
                if (globalIcm && "auto".equals(accountIcm) || accountIcm.equals("keepAwake")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAnyAccountPush() {
        // With push notifications globally off no account can use push, so the scan is skipped.
        if (!GuiContext.instance().pushNotificationsEnabled.get()) {
            return false;
        }

        boolean globalPush = "push".equals(GuiContext.instance().incomingCallsMode.get());
        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            final AccountXml account = Instance.Registration.getAccount(i);
            if(Instance.Registration.isAccountEnabled(account.getId())) {
                final String accountIcm = Util.getEffectiveIncomingCallsMode(account);
                // Reads as ("auto" while the global mode is "push") or an explicit "push", using
                // the effective mode from Util.
                if (globalPush && "auto".equals(accountIcm) || "push".equals(accountIcm)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAnyAccountVideoEnabled() {
        if (Instance.Registration.getAccountCount() == 0) {
            return false;
        }

        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            final AccountXml account = Instance.Registration.getAccount(i);
            final String videoCodecsEnabled = account.getString("videoCodecOrder");
            final String videoCodecsEnabled3G = account.getString("videoCodecOrder3G");
            // An account counts as video-capable when either codec order, regular or 3G, is
            // non-empty. Enabled state is not checked.
            if (!TextUtils.isEmpty(videoCodecsEnabled) || !TextUtils.isEmpty(videoCodecsEnabled3G)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyAccountIcmStandard(){
        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            final AccountXml account = Instance.Registration.getAccount(i);
            final String accountIcm = Util.getEffectiveIncomingCallsMode(account);
            // Checks every account, enabled or not, for an effective mode of "keepAwake".
            if (accountIcm.equals("keepAwake")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDeliveryStatusEnabled() {
        final AccountXml account = Instance.Registration.getDefaultAccount();
        if (account == null) {
            return false;
        }
        // Only the default account is consulted, and only "1" counts as enabled.
        return "1".equals(account.getString("enableDispositionNotifications"));
    }

    public static boolean isGroupChatSupported(){
        final AccountXml account = Instance.Registration.getDefaultAccount();
        if (account == null) {
            return false;
        }

        // Group chat counts as supported when the default account has any non-empty messaging URL.
        return !TextUtils.isEmpty(account.getString("dorvezoMessagingUrl"));
    }

    /**
     * Returns whether adding of new account is allowed.
     **/
    public static boolean isAddNewAccountAllowed() {
        // Counts all accounts, enabled or disabled, through getAccounts(); e.g. with 3 accounts
        // and maxAccounts 3 it returns false.
        return getAccounts().length < GuiContext.instance().maxAccounts.get();
    }

    /**
     * Returns account which has DND enabled, first checks default account
     * @return The account ID or null if no account has dnd
     */
    @Nullable()
    public static String getDndActiveAccount() {
        // The default account is checked first, even if it is not among the enabled ones. The loop
        // then skips it and returns the first other enabled account with DND, in registry order.
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        if (isDndActive(defaultAccountId)) {
            return defaultAccountId;
        }

        for (String id : Instance.Registration.getEnabledAccounts()) {
            if (!id.equals(defaultAccountId) && isDndActive(id)) {
                return id;
            }
        }

        return null;
    }

    /**
     * Check dnd status of given account id
     * @param accountId The ID of account to check
     * @return true if account has dnd active
     */
    public static boolean isDndActive(String accountId) {
        return Instance.Registration.isDndActive(accountId);
    }


    /**
     * Returns account which has AutoAnswer enabled, first checks default account
     *
     * @return The account ID or null if no account has autoanswer
     */
    @Nullable()
    public static String getAutoAnswerEnabledAccount() {
        // Uses the same default-first search as getDndActiveAccount. Here each check opens the
        // account through isAutoAnswerEnabled, which returns false for an id with no account.
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        if (isAutoAnswerEnabled(defaultAccountId)) {
            return defaultAccountId;
        }

        for (String id : Instance.Registration.getEnabledAccounts()) {
            if (!id.equals(defaultAccountId) && isAutoAnswerEnabled(id)) {
                return id;
            }
        }

        return null;
    }


}
