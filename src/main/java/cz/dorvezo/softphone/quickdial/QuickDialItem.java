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

    protected QuickDialItem(Void stub) {}

    /**
     * @see MergeableXml#clone()
     */
    @Override
    public native QuickDialItem clone();

    /**
     * Returns {@code true} if this QuickDialItem is an imported item, based on its "imported" value.
     *
     * @return {@code true} if this QuickDialItem is an imported item.
     */
    public boolean isImported() {
        Boolean bool = Types.toBool(getString("imported"));
        return bool != null && bool;
    }

    /**
     * @return The display name for this QuickDialItem.
     */
    public native String getDisplayName();

    /**
     * @return The uri of this QuickDialItem.
     */
    public native String getUri();

    /**
     * @return The label of this QuickDialItem.
     */
    public native String getLabel();

    /**
     * @return The id of the file of the serialized photo.
     */
    public native String getFileId();

    /**
     * @return The extension of the serialized photo file, if any.
     */
    public native String getFileExt();

    public native String getDownloadedPortrait();

    public native String getDownloadedPortraitExt();

    /**
     * @return The account for the busy lamp field of this QuickDialItem.
     */
    public native String getBusyLampFieldAccount();

    public native int getItemPriority();

    private native void construct(@Nullable MergeableNodeAttributes attr);
}
