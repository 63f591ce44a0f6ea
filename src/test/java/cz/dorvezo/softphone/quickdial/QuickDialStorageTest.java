/*
 * Checks that an item added from the user interface replaces a provisioned item with the same id,
 * and that the surviving item keeps its name and priority through save and a fresh load. The
 * helper builds items that differ only in origin and name, so the merge is decided by the
 * attributes alone.
 */
package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

/** A user's quick dial item replaces a provisioned one of its id and keeps its weight when saved and loaded again. */
@RunWith(RobolectricTestRunner.class)
public class QuickDialStorageTest {

	private static QuickDialItem item(MergeableNodeAttributes attributes, String id, String name) {
		QuickDialItem item = new QuickDialItem(attributes);
		item.setId(id);
		item.mergeValue("displayName", name);
		item.mergeValue("uri", "sip:" + id + "@127.0.0.1");
		return item;
	}

	@Test
	public void userItemOutweighsProvisionedOneAndSurvivesSaving() {
		QuickDialStorage storage = new QuickDialStorage();
		assertTrue(storage.mergeItem(item(MergeableNodeAttributes.provisioning(), "a", "Alice")));
		assertTrue(storage.mergeItem(item(MergeableNodeAttributes.gui(), "a", "Alice (home)")));
		storage.save();

		// A new storage has nothing in memory, so it can only show what save wrote.
		QuickDialStorage loaded = new QuickDialStorage();
		assertEquals("Alice (home)", loaded.getItem("a").getDisplayName());
		assertEquals(MergeableNodeAttributes.PRIORITY_GUI, loaded.getItem("a").getItemPriority());
		// deleteItem hands back the removed item, and afterwards the storage holds none.
		assertEquals("a", loaded.deleteItem("a").getId());
		assertEquals(0, loaded.getItemCount());
	}
}
