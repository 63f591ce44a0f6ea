package cz.dorvezo.softphone.quickdial;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.util.Types;

/**
 * QuickDialItem is one item in the QuickDial data set, kept in the {@link QuickDialStorage}.
 *
 * @see QuickDialStorage
 */
public class QuickDialItem extends MergeableXml {

    public QuickDialItem(@Nullable MergeableNodeAttributes attr) {

        construct(attr);
    }

    /**
     * The Void parameter sets this apart from the public constructor; the attributes are left
     * untouched.
     */
    protected QuickDialItem(Void stub) {}

    /**
     * @see MergeableXml#clone()
     */
    @Override
    public QuickDialItem clone() {
        return (QuickDialItem) super.clone();
    }

    /**
     * Returns {@code true} if this QuickDialItem is an imported item, based on its "imported" value.
     *
     * @return {@code true} if this QuickDialItem is an imported item.
     */
    public boolean isImported() {
        // A null result from Types.toBool counts as false, so only a value that converts to true
        // marks the item as imported.
        Boolean bool = Types.toBool(getString("imported"));
        return bool != null && bool;
    }

    /**
     * @return The display name for this QuickDialItem.
     */
    public String getDisplayName() {
        return getString("displayName");
    }

    /**
     * @return The uri of this QuickDialItem.
     */
    public String getUri() {
        return getString("uri");
    }

    /**
     * @return The label of this QuickDialItem.
     */
    public String getLabel() {
        return getString("label");
    }

    /**
     * @return The id of the file of the serialized photo.
     */
    public String getFileId() {
        // The photo file id is kept under the "portrait" key.
        return getString("portrait");
    }

    /**
     * @return The extension of the serialized photo file, if any.
     */
    public String getFileExt() {
        return getString("portraitExt");
    }

    public String getDownloadedPortrait() {
        return getString("downloadedPortrait");
    }

    public String getDownloadedPortraitExt() {
        return getString("downloadedPortraitExt");
    }

    /**
     * @return The account for the busy lamp field of this QuickDialItem.
     */
    public String getBusyLampFieldAccount() {
        return getString("busyLampAccount");
    }

    public int getItemPriority() {
        // Migration compares this priority to decide whether a stored item of the same id wins.
        return getAttributes().priority;
    }

    private void construct(@Nullable MergeableNodeAttributes attr) {
        // A null attr keeps the attributes the item already has.
        if (attr != null) mAttributes = attr;
    }
}
