/*
 * Writes a legacy quick-dial XML file before the app starts, then checks four things. It checks
 * what the startup migration stored and that a reorder survives save and reload. It also checks
 * that a provisioning merge does not overwrite a migrated item, and that migrating again leaves a
 * new legacy file alone.
 */
package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QuickDialMigrationTest {
	/**
	 * Bob is listed before Alice but sits on a later row, and qd-x has no number.
	 */
	private static final String LEGACY = "<quickdials>"
			+ "<quickdial id=\"qd-b\"><name>Bob</name><number>222</number><page>0</page><row>1</row><col>0</col></quickdial>"
			+ "<quickdial id=\"qd-a\"><name>Alice</name><number>111</number><page>0</page><row>0</row><col>0</col></quickdial>"
			+ "<quickdial id=\"qd-x\"><name>No number</name><page>0</page><row>0</row><col>1</col></quickdial></quickdials>";

	@Test
	public void legacyFileIsMigratedOnceInOrderAndStoredItemsKeepTheirOrderAndPriority() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		File legacy = new File(app.getFilesDir(), QuickDialMigration.LEGACY_XML_FILE);
		Xml.parse(LEGACY).save(legacy);
		Xml.parse("<provisioning><accounts><account><username>100</username><host>127.0.0.1</host></account></accounts>"
				+ "</provisioning>").save(app.getProvisioningFile());
		Application.start();

		QuickDialStorage storage = QuickDialUtil.getStorage();
		// Startup migrated the file and deleted it.
		assertFalse(legacy.exists());
		// The entry without a number is dropped.
		assertEquals(-1, storage.getItemIndex("qd-x"));
		int alice = storage.getItemIndex("qd-a");
		// Alice lands directly before Bob, despite the file order.
		assertEquals(alice + 1, storage.getItemIndex("qd-b"));
		assertEquals("111", storage.getItem("qd-a").getUri());

		storage.moveItem(alice + 1, alice);
		storage.save();
		QuickDialStorage reloaded = new QuickDialStorage();
		// A fresh storage reads the saved order back.
		assertEquals(reloaded.getItemIndex("qd-b") + 1, reloaded.getItemIndex("qd-a"));

		QuickDialItem provisioned = new QuickDialItem(MergeableNodeAttributes.provisioning());
		provisioned.setId("qd-a");
		provisioned.mergeValue("uri", "999");
		// A provisioning merge does not override the migrated number.
		assertFalse(storage.mergeItem(provisioned));
		assertEquals("111", storage.getItem("qd-a").getUri());

		Xml.parse(LEGACY.replace("Alice", "Alice again")).save(legacy);
		QuickDialUtil.migrate();
		// The second migration neither consumes the file nor re-imports the renamed entry.
		assertTrue(legacy.exists());
		assertEquals("Alice", storage.getItem("qd-a").getDisplayName());
	}
}
