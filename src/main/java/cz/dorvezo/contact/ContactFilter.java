package cz.dorvezo.contact;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * An enum to identify 'filter' for contact list. Each filter maps to one of the
 * {@link ContactSource} constants, except {@link #SMART_CONTACT}, which has no underlying
 * contact source. The ordinals are used as menu item ids.
 */
public enum ContactFilter {
    /**
     * Constants are matched to menu item ids by ordinal, so reordering or inserting entries
     * changes the ids that filterFromMenuItemId resolves.
     */
    ADDRESS_BOOK("ab"),
    BROADSOFT("broadsoft"),
    DAV("dav"),
    WEB_SERVICE("ws"),
    OFFICE365("office365"),
    GOOGLE("google"),
    MOCKUP("mockup"),
    SMART_CONTACT("smart_contact"),
    ;

    /**
     * Serialized form stored as the selected filter; renaming one makes a stored selection
     * unreadable, so the selection falls back to the first enabled source.
     */
    @NonNull
    public final String value;

    ContactFilter(@NonNull String value) {
        this.value = value;
    }

    /**
     * Converts raw string with value to constant from {@link ContactFilter}.
     * @param value serialized value representing any of {@link ContactFilter}'s constants
     * @return specific enum entry that matches supplied value.
     */
    @Nullable
    public static ContactFilter from(@Nullable String value) {
        // Null and empty input both yield null, never a default filter.
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        // Linear scan over eight entries; an unrecognized value also yields null.
        for (ContactFilter filter : values()) {
            if (filter.value.equals(value)) {
                return filter;
            }
        }

        return null;
    }

    public boolean isSmartContactFilter() {
        return this == SMART_CONTACT;
    }

    /**
     * Returns null only for SMART_CONTACT, which has no ContactSource counterpart.
     */
    public ContactSource getUnderlyingContactSource() {
        switch (this) {
            case ADDRESS_BOOK: return ContactSource.ADDRESS_BOOK;
            case BROADSOFT: return ContactSource.BROADSOFT;
            case DAV: return ContactSource.DAV;
            case WEB_SERVICE: return ContactSource.WEB_SERVICE;
            case OFFICE365: return ContactSource.OFFICE365;
            case GOOGLE: return ContactSource.GOOGLE;
            case MOCKUP: return ContactSource.MOCKUP;
        }

        return null;
    }

    @NonNull
    public static String getSmartContactsLabel() {
        // Localized label used unless the default account overrides it.
        String defaultLabel = AndroidUtil.getString(R.string.contact_source_smart);

        AccountXml defaultAccount = Instance.Registration.getDefaultAccount();
        if (defaultAccount != null) {
            // A non-empty smartContactsTitle on the default account replaces the localized label;
            // an empty one is ignored.
            String account = defaultAccount.getString("smartContactsTitle");
            if (!TextUtils.isEmpty(account)) {
                return account;
            }
        }

        return defaultLabel;
    }

    /**
     * Smart contacts take their label from the account or resources; every other filter uses its
     * source's label.
     */
    public String getLabel() {
        if (isSmartContactFilter()) {
            return getSmartContactsLabel();
        }

        return getUnderlyingContactSource().getLabel();
    }
}
