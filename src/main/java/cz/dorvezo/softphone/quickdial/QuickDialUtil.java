package cz.dorvezo.softphone.quickdial;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * Access to the app's one {@link QuickDialStorage}, its migration from the legacy file, and its reset.
 */
public final class QuickDialUtil {

    @Nullable private static QuickDialStorage sStorage;

    static {
        // A new application drops the cached storage, so the next getStorage loads the items again
        // rather than keeping the previous ones.
        AndroidUtil.onNewApplication(() -> sStorage = null);
    }

    private QuickDialUtil() {
    }

    /** The quick dial items, loaded from their file on first use. */
    @NonNull
    public static QuickDialStorage getStorage() {
        if (sStorage == null)
            sStorage = new QuickDialStorage();
        return sStorage;
    }

    /** Moves the items of the legacy quick dial file into the storage, once. */
    public static void migrate() {
        QuickDialMigration.migrate(AndroidUtil.getApplicationContext());
    }

    /** Deletes all items, also those saved. */
    public static void reset() {
        QuickDialStorage storage = getStorage();
        // Always deletes index 0 until none are left, since each deletion shifts the rest down; a
        // single save at the end writes the empty list.
        while (storage.getItemCount() > 0)
            storage.deleteItem(storage.getItemId(0));
        storage.save();
    }

    /** The size of a quick dial icon, in pixels. */
    public static int getIconSize() {
        return AndroidUtil.getResources().getDimensionPixelSize(R.dimen.dimen_qd_icon);
    }
}
