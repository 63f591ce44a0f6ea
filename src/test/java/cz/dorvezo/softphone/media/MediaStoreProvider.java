/*
 * Serves the media store's content URIs in tests from an in-memory SQLite table of item rows, plus
 * one cache-dir file per row id for the item's bytes. install must run before a test reaches the
 * resolver. insert hands out the id by which query, getType, openFile, update and delete later
 * find the item.
 */
package cz.dorvezo.softphone.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in, in tests, for the device's media store (Robolectric has none): each inserted item is a row (name, MIME
 * type, relative path) whose content is a file of its own.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final String[] COLUMNS = {"_id", MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
			MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA};
	/**
	 * create(null) makes an in-memory database, so rows last only as long as this provider.
	 */
	private SQLiteDatabase mDb;

	public static void install() {
		// Registering under the media store's authority routes the test's media URIs to this
		// class.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, relative_path TEXT, _data TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, and that id would be appended as it is.
		return ContentUris.withAppendedId(uri, mDb.insert("media", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A numeric last segment, as in .../7, picks that single row: its id replaces the
		// selection and the selection arguments are dropped.
		boolean item = uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
		return mDb.query("media", projection == null ? COLUMNS : projection, item ? "_id=" + ContentUris.parseId(uri) : selection,
				item ? null : selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The file is keyed by id alone, so it opens whether or not a row with that id exists.
		File file = new File(getContext().getCacheDir(), "media-store/" + ContentUris.parseId(uri));
		//noinspection ResultOfMethodCallIgnored
		file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only the id in the URI selects the row; selection and its arguments are not used.
		return mDb.delete("media", "_id=" + ContentUris.parseId(uri), null);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update("media", values, "_id=" + ContentUris.parseId(uri), null);
	}
}
