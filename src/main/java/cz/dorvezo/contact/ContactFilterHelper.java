/*
 * Keeps the contacts screen's filter selection consistent with the contact sources the library
 * currently has enabled. populateMenu adds one item per enabled source, plus a smart-contacts item
 * when smart contacts are enabled and non-empty. Each item id is the ContactFilter ordinal, which
 * filterFromMenuItemId turns back into a filter. The selection is stored as the filter's string
 * value in GuiContext's selectedContactFilter. getCurrentContactFilter rechecks it against
 * Instance.Contacts.getSources() on every read and falls back to resetFilterSelection, so a source
 * that has since been disabled is replaced by the first enabled one.
 */
package cz.dorvezo.contact;

import android.view.Menu;

import androidx.annotation.Nullable;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.util.Util;

/**
 * A helper interface for supporting {@link ContactFilter} in generic way.
 */
public class ContactFilterHelper {
    public static void populateMenu(Menu menu) {
        // Items appear in the order getSources returns them, and any source without a matching
        // case is skipped.
        for (ContactSource source : Instance.Contacts.getSources()) {
            switch (source) {
                case ADDRESS_BOOK:
                    menu.add(Menu.NONE, ContactFilter.ADDRESS_BOOK.ordinal(), Menu.NONE, ContactSource.ADDRESS_BOOK.getLabel());
                    break;

                case BROADSOFT:
                    menu.add(Menu.NONE, ContactFilter.BROADSOFT.ordinal(), Menu.NONE, ContactSource.BROADSOFT.getLabel());
                    break;

                case DAV:
                    menu.add(Menu.NONE, ContactFilter.DAV.ordinal(), Menu.NONE, ContactSource.DAV.getLabel());
                    break;

                case WEB_SERVICE:
                    menu.add(Menu.NONE, ContactFilter.WEB_SERVICE.ordinal(), Menu.NONE, ContactSource.WEB_SERVICE.getLabel());
                    break;

                case OFFICE365:
                    menu.add(Menu.NONE, ContactFilter.OFFICE365.ordinal(), Menu.NONE, ContactSource.OFFICE365.getLabel());
                    break;

                case GOOGLE:
                    menu.add(Menu.NONE, ContactFilter.GOOGLE.ordinal(), Menu.NONE, ContactSource.GOOGLE.getLabel());
                    break;

                case MOCKUP:
                    menu.add(Menu.NONE, ContactFilter.MOCKUP.ordinal(), Menu.NONE, ContactSource.MOCKUP.getLabel());
                    break;

                default:
                    break;
            }
        }

        // This is the same condition isFilterValid applies to SMART_CONTACT, so the item is
        // offered only when selecting it would be accepted.
        if (Instance.Contacts.Smart.isEnabled() && Instance.Contacts.Smart.list().length > 0) {
            menu.add(Menu.NONE, ContactFilter.SMART_CONTACT.ordinal(), Menu.NONE, ContactFilter.getSmartContactsLabel());
        }
    }

    /**
     * There is no bounds check, so an id outside 0 to values().length - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ContactFilter filterFromMenuItemId(int menuItemId) {
        // Expects that menu item id corresponds to the enum value index of ContactFilter
        return ContactFilter.values()[menuItemId];
    }

    public static ContactFilter getCurrentContactFilter() {
        // A stored value that is null, empty or unknown makes from() return null, which falls
        // through to a reset.
        ContactFilter contactFilter = ContactFilter.from(GuiContext.instance().selectedContactFilter.get());
        if (contactFilter != null && isFilterValid(contactFilter)) {
            return contactFilter;
        }

        // This returns null, and stores nothing, when no contact source is enabled.
        return resetFilterSelection();
    }

    public static void setCurrentContactFilter(ContactFilter filter) {
        GuiContext.instance().selectedContactFilter.set(filter.value);
    }

    /**
     * Selects the filter matching the first enabled contact source.
     * @return contact filter, or {@code null} if no contact source is enabled
     */
    @Nullable
    public static ContactFilter resetFilterSelection() {
        ContactSource anySource = getAnyContactSource();
        if (anySource == null) return null;

        // This initial value is kept only if the first source matches none of the cases below.
        ContactFilter filter = ContactFilter.ADDRESS_BOOK;
        switch (anySource) {
            case ADDRESS_BOOK: filter = ContactFilter.ADDRESS_BOOK; break;
            case BROADSOFT: filter = ContactFilter.BROADSOFT; break;
            case DAV: filter = ContactFilter.DAV; break;
            case WEB_SERVICE: filter = ContactFilter.WEB_SERVICE; break;
            case OFFICE365: filter = ContactFilter.OFFICE365; break;
            case GOOGLE: filter = ContactFilter.GOOGLE; break;
            case MOCKUP: filter = ContactFilter.MOCKUP; break;
        }

        // Persisting the choice lets the next getCurrentContactFilter call return it without
        // another reset.
        setCurrentContactFilter(filter);
        return filter;
    }

    public static boolean isFilterValid(ContactFilter contactFilter) {
        if (contactFilter == ContactFilter.SMART_CONTACT) {
            return Instance.Contacts.Smart.isEnabled() && Instance.Contacts.Smart.list().length > 0;
        }
        // Every constant except SMART_CONTACT maps to a source, and SMART_CONTACT is handled
        // above, so this guards only against a null mapping.
        if (contactFilter.getUnderlyingContactSource() == null) return false;
        return isValidContactSource(contactFilter.getUnderlyingContactSource());
    }

    /**
     * @deprecated use {@link ContactFilter} instead of {@link ContactSource}
     */
    @Deprecated
    @Nullable
    private static ContactSource getSelectedSource() {
        // This reads the older selectedContactSource key rather than selectedContactFilter, and
        // falls back to the first enabled source when the stored one is not enabled.
        ContactSource selectedContactSource = ContactSource.from(GuiContext.instance().selectedContactSource.get());
        if (isValidContactSource(selectedContactSource)) {
            return selectedContactSource;
        }
        return getAnyContactSource();
    }

    @Nullable
    private static ContactSource getAnyContactSource() {
        ContactSource[] contactSources = Instance.Contacts.getSources();
        if (contactSources.length == 0) {
            // No contact source is enabled
            return null;
        }

        return contactSources[0];
    }

    @SuppressWarnings("Contract")
    public static boolean isValidContactSource(@Nullable ContactSource contactSource) {
        return Util.contains(Instance.Contacts.getSources(), contactSource);
    }

    public static boolean isAddressBookEnabled() {
        return Util.contains(Instance.Contacts.getSources(), ContactSource.ADDRESS_BOOK);
    }

    /**
     * Returns true if more than one contact source is enabled, or if smart contacts are
     * enabled and not empty.
     */
    public static boolean isMultipleContactSources() {
        // Because && binds tighter than ||, this reads as more than one source, or smart contacts
        // enabled and non-empty. For example, a single source with three smart contacts gives
        // true.
        return Instance.Contacts.getSources().length > 1
                || Instance.Contacts.Smart.isEnabled() && Instance.Contacts.Smart.list().length > 0;
    }
}
