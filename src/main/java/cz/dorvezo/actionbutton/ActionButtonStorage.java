package cz.dorvezo.actionbutton;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.mergeable.MergeableList;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage of action button items. Most of its utilities are implemented in native code.
 * <p>
 * It holds the items that it saved last, merged with the {@code <actionButton>} items of the provisioning's
 * {@code <actionButtons>} element; what the user set in the GUI outweighs what provisioning sets.
 */
public final class ActionButtonStorage extends Pointer {
    private static final Log LOG = new Log(ActionButtonStorage.class);
    private static final String FILE = "actionButtons.xml";

    private final MergeableList<ActionButtonItem> mItems = new MergeableList<>();

    private ArrayList<ChangeCallback> mChangeCallbacks = new ArrayList<>();

    public ActionButtonStorage() {
        construct();
    }

    private void construct() {
        // Saved items load first. Items without an id are dropped, since merging and lookup go by
        // id.
        mItems.load(Xml.load(getFile()), ActionButtonItem::new);
        mItems.removeIf(item -> item.getId() == null);

        // Provisioned items are merged after the saved ones with provisioning attributes, so GUI
        // values already stored keep their weight.
        Xml provisioning = Instance.getProvisioning();
        Xml buttons = provisioning == null ? null : provisioning.getChild("actionButtons");
        if (buttons != null) {
            MergeableNodeAttributes attributes = MergeableNodeAttributes.provisioning();
            for (Xml node : buttons.getChildren()) {
                ActionButtonItem item = new ActionButtonItem(attributes);
                item.load(node);
                if (item.getId() == null) {
                    LOG.warning("Ignoring provisioned action button without id");
                    continue;
                }
                // Change callbacks fire here too, but none can be registered yet during
                // construction.
                mergeItem(item, attributes);
            }
        }
        LOG.debug("%d action buttons", mItems.size());
    }

    @NonNull
    private static File getFile() {
        return new File(Application.Path.data(), FILE);
    }

    public int getItemCount() {
        return mItems.size();
    }

    public ActionButtonItem getItem(@IntRange(from = 0) int position) {
        return mItems.get(position);
    }

    public String getItemId(@IntRange(from = 0) int position) {
        return mItems.get(position).getId();
    }

    public int getItemIndex(@NonNull String id) {
        return mItems.indexOfId(id);
    }

    @Nullable
    public ActionButtonItem getItem(@NonNull String id) {
        int index = getItemIndex(id);
        // -1 means that no item has that id.
        if (index == -1) {
            return null;
        }
        return getItem(index);
    }

    /**
     * Merges the item's values, coming from {@code mergeNode}, into the item with its id, or adds it; values from
     * where weighs less than the stored item's origin are left out.
     *
     * @return whether the storage changed
     */
    public boolean mergeItem(@NonNull ActionButtonItem newItem, @NonNull MergeableNodeAttributes mergeNode) {
        String id = newItem.getId();
        if (id == null) {
            return false;
        }
        // A copy is changed, so the caller's item keeps its own attributes.
        ActionButtonItem incoming = newItem.clone();
        incoming.setAttributes(mergeNode);
        // False means nothing changed, and no callbacks run.
        if (!mItems.merge(incoming)) {
            return false;
        }
        onStorageChanged();
        return true;
    }

    /** @return the removed item, or null if there was none with that id */
    @Nullable
    public ActionButtonItem deleteItem(@NonNull String id) {
        int index = getItemIndex(id);
        if (index == -1) {
            return null;
        }
        ActionButtonItem removed = mItems.remove(index);
        onStorageChanged();
        return removed;
    }

    /** Moves the item at the position to the reference position. */
    public void moveItem(@IntRange(from = 0) int position, @IntRange(from = 0) int reference) {
        if (position == reference) {
            return;
        }
        // Reference is an index after the removal. Example: moving 0 to 2 in [a, b, c, d] gives
        // [b, c, a, d].
        mItems.add(reference, mItems.remove(position));
        onStorageChanged();
    }

    /**
     * Changes are only written here. Merging, deleting and moving do not save.
     */
    public void save() {
        if (!mItems.toXml("actionButtons", "actionButton").save(getFile())) {
            LOG.error("Failed to save action buttons");
        }
    }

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
        // Callbacks run synchronously in registration order. Registering or unregistering from
        // inside one breaks the iteration.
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
        // A callback registered twice is called twice, and one unregister removes one entry.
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
