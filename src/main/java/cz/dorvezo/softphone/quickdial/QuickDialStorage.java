package cz.dorvezo.softphone.quickdial;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Pointer;

import java.util.ArrayList;

public final class QuickDialStorage extends Pointer {

    public QuickDialStorage() {
        construct();
    }

    @Nullable
    public QuickDialItem getItem(@NonNull String id) {
        int itemIndex = getItemIndex(id);
        if (itemIndex == -1)
            return null;

        return getItem(itemIndex);
    }

    public interface ChangeCallback {

        void onStorageChanged();
    }

    private ArrayList<ChangeCallback> mChangeCallbacks = new ArrayList<>();

    private native void construct();

    public native int getItemIndex(@NonNull String id);

    public native String getItemId(@IntRange(from = 0) int index);

    public native QuickDialItem getItem(@IntRange(from = 0) int index);

    public native int getItemCount();

    public native boolean mergeItem(@NonNull QuickDialItem mergeable);

    /**
     * @param id The ID of the item to be removed
     * @return The removed item.
     */
    public native QuickDialItem deleteItem(@NonNull String id);

    public native void moveItem(@IntRange(from = 0) int srcIndex, @IntRange(from = 0) int dstIndex);

    public native void save();

    public void onStorageChanged() {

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
