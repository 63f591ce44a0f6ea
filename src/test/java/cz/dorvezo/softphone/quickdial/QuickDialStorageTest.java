package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

/** Quick dial items: merged by priority, moved, saved and loaded again. */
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
	public void userItemsOutweighProvisionedOnesAndSurviveSaving() {
		QuickDialStorage storage = new QuickDialStorage();
		assertTrue(storage.mergeItem(item(MergeableNodeAttributes.provisioning(), "a", "Alice")));
		assertTrue(storage.mergeItem(item(MergeableNodeAttributes.gui(), "a", "Alice (home)")));
		assertFalse(storage.mergeItem(item(MergeableNodeAttributes.provisioning(), "a", "Alice again")));
		assertTrue(storage.mergeItem(item(MergeableNodeAttributes.gui(), "b", "Bob")));
		storage.moveItem(1, 0);
		storage.save();

		QuickDialStorage loaded = new QuickDialStorage();
		assertEquals(2, loaded.getItemCount());
		assertEquals("b", loaded.getItemId(0));
		assertEquals("Alice (home)", loaded.getItem("a").getDisplayName());
		assertEquals(MergeableNodeAttributes.PRIORITY_GUI, loaded.getItem("a").getItemPriority());
		assertEquals("a", loaded.deleteItem("a").getId());
		assertEquals(1, loaded.getItemCount());
	}
}
