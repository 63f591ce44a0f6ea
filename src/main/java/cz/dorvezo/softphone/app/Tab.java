package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.softphone.contact.ContactListFragment;
import cz.dorvezo.softphone.history.HistoryFragment;
import cz.dorvezo.softphone.jitsi.TogetherFragment;
import cz.dorvezo.softphone.message.ConversationListFragment;

/**
 * The tabs of {@link HomeActivity}, in their order, with the tag that URL commands and
 * {@code cz.dorvezo.softphone.SHOW_TAB} intents name them by.
 */
public enum Tab {
    /**
     * The declaration order is the order of the tabs; reordering these entries moves the tabs and
     * changes their ordinals.
     */
    KEYPAD("keypad", R.string.tab_keypad, KeypadFragment.class),
    HISTORY("history", R.string.tab_history, HistoryFragment.class),
    CONTACTS("contacts", R.string.tab_contacts, ContactListFragment.class),
    CHATS("chats", R.string.tab_chats, ConversationListFragment.class),
    BROWSER("browser", R.string.tab_browser, BrowserFragment.class),
    TOGETHER("together", R.string.tab_together, TogetherFragment.class);

    /**
     * Changing a tag changes the name that URL commands and intents must use.
     */
    @NonNull public final String tag;
    @StringRes public final int title;
    /** The tab's fragment; a {@link HomeFragment} takes part in selection, back key and soft input mode. */
    @NonNull public final Class<? extends Fragment> fragment;

    Tab(@NonNull String tag, @StringRes int title, @NonNull Class<? extends Fragment> fragment) {
        this.tag = tag;
        this.title = title;
        this.fragment = fragment;
    }

    /** The tab with that tag, or null. */
    @Nullable
    public static Tab getTabByTag(@Nullable String tag) {
        // Exact, case-sensitive match; a null or unknown tag gives null.
        for (Tab tab : values()) {
            if (tab.tag.equals(tag)) return tab;
        }
        return null;
    }
}
