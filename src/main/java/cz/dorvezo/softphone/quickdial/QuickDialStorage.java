package cz.dorvezo.softphone.quickdial;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.mergeable.MergeableList;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Ordered quick dial items loaded from quickdial.xml in the app's data path. Changes only notify
 * callbacks; nothing is written until save() is called.
 */
public final class QuickDialStorage extends Pointer {

    public QuickDialStorage() {
        construct();
    }

    @Nullable
    public QuickDialItem getItem(@NonNull String id) {
        int itemIndex = getItemIndex(id);
        // indexOfId returns -1 when no item has this id.
        if (itemIndex == -1)
            return null;

        return getItem(itemIndex);
    }

    public interface ChangeCallback {

        void onStorageChanged();
    }

    private ArrayList<ChangeCallback> mChangeCallbacks = new ArrayList<>();

    /** The file the items are saved to, in the app's data folder. */
    private static final String FILE_NAME = "quickdial.xml";

    private final MergeableList<QuickDialItem> mItems = new MergeableList<>();

    /** Loads the saved items. */
    private void construct() {
        mItems.load(Xml.load(getFile()), QuickDialItem::new);
    }

    @NonNull
    private static File getFile() {
        return new File(Application.Path.data(), FILE_NAME);
    }

    public int getItemIndex(@NonNull String id) {
        return mItems.indexOfId(id);
    }

    public String getItemId(@IntRange(from = 0) int index) {
        return mItems.get(index).getId();
    }

    public QuickDialItem getItem(@IntRange(from = 0) int index) {
        return mItems.get(index);
    }

    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Adds the item, or merges it into the stored item of its id when it weighs at least as much as that one
     * (see {@link cz.dorvezo.libsoftphone.mergeable.MergeableXml#merge}). An item without an id gets a new one.
     *
     * @return Whether the storage changed.
     */
    public boolean mergeItem(@NonNull QuickDialItem mergeable) {
        if (TextUtils.isEmpty(mergeable.getId()))
            mergeable.setId(UUID.randomUUID().toString());

        if (!mItems.merge(mergeable))
            return false;
        // Callbacks fire only when the merge changed the list.
        onStorageChanged();
        return true;
    }

    /**
     * @param id The ID of the item to be removed
     * @return The removed item.
     */
    public QuickDialItem deleteItem(@NonNull String id) {
        int index = getItemIndex(id);
        if (index == -1)
            return null;

        QuickDialItem removed = mItems.remove(index);
        onStorageChanged();
        return removed;
    }

    public void moveItem(@IntRange(from = 0) int srcIndex, @IntRange(from = 0) int dstIndex) {
        if (srcIndex == dstIndex)
            return;

        // dstIndex counts in the list after the removal: moving 0 to 2 in [A, B, C] gives [B, C,
        // A].
        mItems.add(dstIndex, mItems.remove(srcIndex));
        onStorageChanged();
    }

    /** Writes the items, with where they came from, to the storage's file. */
    public void save() {
        mItems.toXml("quickDial", "item").save(getFile());
    }

    public void onStorageChanged() {

        // A callback that registers or unregisters during this loop makes the ArrayList iterator
        // throw ConcurrentModificationException.
        for (ChangeCallback callback : mChangeCallbacks)
            callback.onStorageChanged();
    }

    public void registerCallback(@NonNull ChangeCallback callback) {

        mChangeCallbacks.add(callback);
    }

    public void unRegisterCallback(@NonNull ChangeCallback callback) {

        mChangeCallbacks.remove(callback);
    }

}
