package cz.dorvezo.actionbutton;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.util.ArrayList;

/**
 * Storage of action button items. Most of its utilities are implemented in native code.
 */
public final class ActionButtonStorage extends Pointer {

    private ArrayList<ChangeCallback> mChangeCallbacks = new ArrayList<>();

    public ActionButtonStorage() {
        construct();
    }

    private native void construct();

    public native int getItemCount();

    public native ActionButtonItem getItem(@IntRange(from = 0) int position);

    public native String getItemId(@IntRange(from = 0) int position);

    public native int getItemIndex(@NonNull String id);

    @Nullable
    public ActionButtonItem getItem(@NonNull String id) {
        int index = getItemIndex(id);
        if (index == -1) {
            return null;
        }
        return getItem(index);
    }

    public native boolean mergeItem(@NonNull ActionButtonItem newItem, @NonNull MergeableNodeAttributes mergeNode);
    public native ActionButtonItem deleteItem(@NonNull String id);

    public native void moveItem(@IntRange(from = 0) int position, @IntRange(from = 0) int reference);

    public native void save();

    /**
     * Interface definition for a callback to be invoked when action button storage change.
     *
     * @see ActionButtonStorage#onStorageChanged()
     */
    public interface ChangeCallback {
        /**
         * Called when action button storage change.
         */
        void onStorageChanged();
    }

    public void onStorageChanged() {
        for (ChangeCallback changeCallback: mChangeCallbacks) {
            changeCallback.onStorageChanged();
        }
    }

    /**
     * Register a callback to be invoked when various action button storage action is done.
     *
     * @param changeCallback Callback passed as parameter
     * @see ActionButtonStorage#unRegisterCallback(ChangeCallback)
     */
    public void registerCallback(@NonNull ChangeCallback changeCallback) {
        mChangeCallbacks.add(changeCallback);
    }

    /**
     * Unregister a previously registered callback.
     *
     * @param changeCallback Callback passed as parameter
     * @see ActionButtonStorage#registerCallback(ChangeCallback)
     */
    public void unRegisterCallback(@NonNull ChangeCallback changeCallback) {
        mChangeCallbacks.remove(changeCallback);
    }
}
