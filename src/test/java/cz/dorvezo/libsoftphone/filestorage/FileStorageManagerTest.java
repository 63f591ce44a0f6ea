/*
 * Exercises FileStorageManager's save, lookup, read and delete. Files of every type go into the
 * app's internal and app-specific external storage, and shared external files go through a
 * MediaStoreProvider installed for the test. There a save returns a content URI that is read back
 * through getInputStream.
 */
package cz.dorvezo.libsoftphone.filestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import cz.dorvezo.softphone.media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileStorageManagerTest {
	/**
	 * Three known bytes, so each read-back can be compared byte for byte.
	 */
	private static final byte[] CONTENT = {1, 2, 3};

	@Test
	public void filesOfEachTypeAreCreatedFoundSavedAndDeletedInTheAppsStorages() throws Exception {
		for (int storage : new int[] {FileStorageManager.INTERNAL, FileStorageManager.APP_EXTERNAL}) {
			// Counting from MEDIA up to LOGGING treats the type constants as a consecutive int
			// range. The name holds type and storage, so no two rounds share a file, and it
			// doubles as the assertion message.
			for (int type = FileStorageManager.MEDIA; type <= FileStorageManager.LOGGING; type++) {
				String name = "file" + type + "_" + storage + ".wav";
				// A file left over from an earlier run would fail here, before anything is saved.
				assertNull(name, FileStorageManager.getFile(name, type, storage));
				assertNotNull(name, FileStorageManager.save(new ByteArrayInputStream(CONTENT), name, type, storage));
				File file = FileStorageManager.getFile(name, type, storage);
				assertArrayEquals(name, CONTENT, Files.readAllBytes(file.toPath()));
				assertTrue(name, FileStorageManager.delete(name, type, storage));
				// Checks that the file on disk is gone, not only that delete reported true.
				assertFalse(name, file.exists());
			}
		}
	}

	@Test
	public void sharedMediaGoesThroughTheMediaStore() throws Exception {
		// Must be installed before saving to EXTERNAL, since that save is expected to come back as
		// a "content" URI.
		MediaStoreProvider.install();
		Uri saved = FileStorageManager.save(new ByteArrayInputStream(CONTENT), "photo.jpg", FileStorageManager.MEDIA, FileStorageManager.EXTERNAL);
		assertEquals("content", saved.getScheme());
		try (InputStream in = FileStorageManager.getInputStream(saved)) {
			assertArrayEquals(CONTENT, in.readAllBytes());
		}
	}

	/** Looking up a shared file of a type other than media, text or documents (a mail) crashes. */
	@Test
	public void sharedFileOfAnotherTypeIsLookedUpAndStored() throws Exception {
		MediaStoreProvider.install();
		// Lookup of a shared mail file that was never saved gives null, not an exception.
		assertNull(FileStorageManager.getFile("mail.eml", FileStorageManager.MEDIA, FileStorageManager.EXTERNAL));
		Uri saved = FileStorageManager.save(new ByteArrayInputStream(CONTENT), "mail.eml", FileStorageManager.MEDIA, FileStorageManager.EXTERNAL);
		// The saved entry must be registered with the MIME type message/rfc822.
		assertEquals("message/rfc822", RuntimeEnvironment.getApplication().getContentResolver().getType(saved));
		try (InputStream in = FileStorageManager.getInputStream(saved)) {
			assertArrayEquals(CONTENT, in.readAllBytes());
		}
	}
}
