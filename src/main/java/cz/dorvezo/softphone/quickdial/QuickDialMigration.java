package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.util.Arrays;

/**
 * Handles migrating quick dial items from the legacy QuickDial.xml file
 * in the app's files directory to the {@link QuickDialStorage}.
 */
public class QuickDialMigration {

    /**
     * Each migration step runs once and is marked done by a private setting in the
     * migrations_quickDials hive.
     */
    protected static final String LEGACY_XML_FILE = "QuickDial.xml";
    private static final String LEGACY_PHOTO_PREFIX = "QuickDial.";

    private static final String HIVE_MIGRATION_QUICKDIAL = "migrations_quickDials";
    private static final String KEY_M20170502 = "m20170502";
    private static final String KEY_M20180820 = "m20180820";

    /**
     * Migrates quick dial items from the old quick dial xml file to the new quick dial storage.
     * @param context the context used to find the legacy file
     */
    protected static void migrate(Context context) {

        // With legacy migration turned off, neither step runs or is marked done.
        if (!SoftphoneGuiContext.instance().migrateLegacyQuickdial.get())
            return;

        try {
            // Step one copies each item's id attribute into a photoid child, which step two turns
            // into the photo file name.
            if (TextUtils.isEmpty(Instance.Settings.getPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20170502))) {
                Xml legacyQuickdialStorage = Xml.load(getLegacyStorageFile(context));
                if (legacyQuickdialStorage != null) {
                    for (Xml quickdial : legacyQuickdialStorage.getChildren()) {
                        quickdial.replaceChild("photoid", quickdial.getAttribute("id"));
                    }
                    legacyQuickdialStorage.save(getLegacyStorageFile(context));
                    legacyQuickdialStorage.close();
                }
                // Marked done even when there was no legacy file to rewrite.
                Instance.Settings.setPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20170502, "1");
            }
            if (TextUtils.isEmpty(Instance.Settings.getPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20180820))) {
                File legacyStorageFile = getLegacyStorageFile(context);
                Xml legacyQuickdialStorage = Xml.load(legacyStorageFile);
                if (legacyQuickdialStorage != null) {
                    migrateToXmlStorage(legacyQuickdialStorage);
                }
                // The legacy file is deleted and the step marked done even when the file could not
                // be loaded.
                legacyStorageFile.delete();
                Instance.Settings.setPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20180820, "1");
            }
        }
        catch (Exception e) {
            // A failure is only printed; the step it happened in stays unmarked and runs again on
            // the next call.
            e.printStackTrace();
        }
    }

    private static void migrateToXmlStorage(@NonNull Xml nodes) {

        // Sorted by page, then row, then col, so items are merged in grid order.
        Xml[] quickDials = sortLegacyQuickDials(nodes.getChildren());
        for (Xml node : quickDials) {

            QuickDialItem newQuickDialItem = new QuickDialItem(MergeableNodeAttributes.gui());

            String id = node.getAttribute("id");
            String displayName = getLegacyXmlString(node, "name");
            String uri = getLegacyXmlString(node, "number");
            String fileExt = getLegacyXmlString(node, "photoid");

            if (!TextUtils.isEmpty(fileExt)) {
                // A photoid of "7" becomes the file name "QuickDial.7".
                fileExt = getLegacyPhotoFileName(fileExt);
            }

            // Check if there is at least the number and display name
            if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(uri)) {
                // An item without both name and number is dropped, along with its photo file.
                if (!TextUtils.isEmpty(fileExt)) {
                    AndroidUtil.getContext().getFileStreamPath(fileExt).delete();
                }

                continue;
            }

            // Skip the item if one with the same id is already stored with a higher priority
            if (!TextUtils.isEmpty(id)) {
                newQuickDialItem.setId(id);
                // Only a stored item with strictly higher priority wins; at equal priority the
                // legacy item is merged over it.
                if (QuickDialUtil.getStorage().getItem(id) != null &&
                        QuickDialUtil.getStorage().getItem(id).getItemPriority() > newQuickDialItem.getItemPriority()) {
                    if (!TextUtils.isEmpty(fileExt)) {
                        AndroidUtil.getContext().getFileStreamPath(fileExt).delete();
                    }
                    continue;
                }
            }

            // Set the values on the quick dial item
            newQuickDialItem.mergeValue("uri", uri);
            newQuickDialItem.mergeValue("displayName", displayName);
            if (!TextUtils.isEmpty(fileExt)) {
                newQuickDialItem.mergeValue("portrait", fileExt);
            }

            String busyLampFieldAccountName = getLegacyXmlString(node, "bl_account");

            if (!TextUtils.isEmpty(busyLampFieldAccountName))
                newQuickDialItem.mergeValue("busyLampAccount", busyLampFieldAccountName);

            // mergeItem gives the item a random id when it had none.
            QuickDialUtil.getStorage().mergeItem(newQuickDialItem);
        }

        // Trigger a save after migration is complete
        QuickDialUtil.getStorage().save();
    }

    private static String getLegacyPhotoFileName(String photoFileName) {

        return LEGACY_PHOTO_PREFIX + photoFileName;
    }

    /**
     * Retrieves the legacy quick dial xml file from the file system
     * @param context the context to be used to find the file
     * @return the location of the legacy xml file
     */
    private static File getLegacyStorageFile(Context context) {

        return new File(context.getFilesDir().getAbsolutePath(), LEGACY_XML_FILE);
    }

    /**
     * Retrieves the String for a given tag. If the tag can't be
     * found in the Xml file a null String is returned
     *
     * @param xml    the tag to be searched
     * @param tagKey the key for the specific String to be searched
     * @return the String value or null if the key can't be found
     */
    private static String getLegacyXmlString(Xml xml, String tagKey) {

        // A child element's value wins over an attribute of the same name.
        String value = xml.getChildValue(tagKey);
        if (value == null) {
            value = xml.getAttribute(tagKey);
        }

        return value;
    }

    /**
     * Compares the integer values of specific tags of two Xml files
     *
     * @param node1 First Xml file to be compared
     * @param node2 Second Xml file to be compared
     * @param tag   Tag to have its int values compared
     * @return the result of the comparison between
     * Integer.parseInt(node1.tag) and Integer.parseInt(node2.tag)
     */
    private static int compareIntValue(Xml node1, Xml node2, String tag) {

        String node1Value = getLegacyXmlString(node1, tag);
        String node2Value = getLegacyXmlString(node2, tag);

        // A missing position counts as 1000, placing such items after lower positions; a
        // non-numeric value throws NumberFormatException, which aborts migrate into its catch.
        int node1Int = Integer.parseInt(node1Value == null ? "1000" : node1Value);
        int node2Int = Integer.parseInt(node2Value == null ? "1000" : node2Value);

        return Integer.compare(node1Int, node2Int);
    }

    /**
     * Sorts quick dial items according to the values of their page, row and col tags.
     *
     * @param quickDials the quick dials to be sorted
     * @return an array of the sorted values
     */
    private static Xml[] sortLegacyQuickDials(Xml[] quickDials) {

        Arrays.sort(quickDials, (node1, node2) -> {
            int comparisonResponse = compareIntValue(node1, node2, "page");
            if (comparisonResponse != 0) return comparisonResponse;

            comparisonResponse = compareIntValue(node1, node2, "row");
            if (comparisonResponse != 0) return comparisonResponse;

            return compareIntValue(node1, node2, "col");
        });

        return quickDials;
    }
}
