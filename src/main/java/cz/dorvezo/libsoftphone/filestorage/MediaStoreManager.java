/*
 * Registers files and bitmaps in the Android MediaStore so they appear in shared storage, and
 * finds or removes those entries again. A strategy object is chosen once per instance and hides
 * the split between Android 10 and newer, which use relative paths on the primary external volume,
 * and older releases, which use absolute paths in the data column under the public external
 * directory. Saving first inserts a row for the target name, then writes the bytes through the
 * returned content URI, and deletes that row if the write fails. Lookups build a name-and-folder
 * selection, query the collection for the media type, and fall back to the downloads collection.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class MediaStoreManager {
    private static final Log LOG = new Log(MediaStoreManager.class);

    /**
     * Picked once when the manager is constructed: Android 10 (Q) or newer gets Api29, older
     * releases get Api21. Collection URIs, insert values and lookup selections all go through this
     * field, so both variants must keep the same method contract.
     */
    private final Api21 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? new Api29()
            : new Api21();

    /**
     * Scoped-storage variant: rows locate files by RELATIVE_PATH on the primary external volume
     * instead of an absolute path, so nothing is created on disk before the row is inserted.
     */
    @TargetApi(29)
    private static class Api29 extends Api21 {
        @Override
        public ContentValues createMediaStoreContentValues(String fileName,
                                                           String mimeType,
                                                           String saveDirectory,
                                                           String internalDirectoryName) {
            // FilePathManager builds the relative path from the save directory and the optional
            // internal subfolder. No file-system path is involved on this API level.
            String relativePath = FilePathManager.constructPath(saveDirectory, internalDirectoryName);

            ContentValues values = new ContentValues();
            final MediaType mediaType = MediaType.fromMimeType(mimeType);
            // The mime type picks which collection's column constants are filled. TEXT,
            // APPLICATION and UNKNOWN all fall through to the generic Files columns.
            switch (mediaType) {
                case IMAGE:
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
                    break;
                case VIDEO:
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
                    break;
                case AUDIO:
                    values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath);
                    break;
                case TEXT:
                case APPLICATION:
                case UNKNOWN:
                    values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath);
                    break;
            }

            return values;
        }

        @Override
        public Pair<String, String[]> getMediaStoreUriSelection(String fileName,
                                                                String relativePath,
                                                                MediaType mediaType) {
            Pair<String, String[]> results;

            // The argument order must match the placeholder order: relative path first, display
            // name second. For an image this yields "relative_path=? AND _display_name=?" bound to
            // {relativePath, fileName}, so a row matches only when both values are equal.
            String[] selectionArgs = new String[]{relativePath, fileName};
            switch (mediaType) {
                case IMAGE: {
                    String selection = String.format("%1$s=? AND %2$s=?", MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.DISPLAY_NAME);
                    results = new Pair(selection, selectionArgs);
                    break;
                }
                case VIDEO: {
                    String selection = String.format("%1$s=? AND %2$s=?", MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.DISPLAY_NAME);
                    results = new Pair(selection, selectionArgs);
                    break;
                }
                case AUDIO: {
                    String selection = String.format("%1$s=? AND %2$s=?", MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DISPLAY_NAME);
                    results = new Pair(selection, selectionArgs);
                    break;
                }
                case TEXT:
                case APPLICATION:
                case UNKNOWN: {
                    String selection = String.format("%1$s=? AND %2$s=?", MediaStore.Files.FileColumns.RELATIVE_PATH, MediaStore.Files.FileColumns.DISPLAY_NAME);
                    results = new Pair(selection, selectionArgs);
                    break;
                }
                // Reached only for a MediaType constant not listed above. The null tells
                // getMediaStoreUri that no lookup is possible.
                default:
                    return null;
            }

            return results;
        }

        @Override
        public Uri getExternalStorageUri(MediaType mediaType) {
            Uri uri;
            // Each media type maps to its own collection on the primary external volume. The
            // non-media types share the generic Files collection.
            switch (mediaType) {
                case VIDEO:
                    uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                case AUDIO:
                    uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                case TEXT:
                case APPLICATION:
                case UNKNOWN:
                    uri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                case IMAGE:
                    uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                default:
                    return null;
            }

            return uri;
        }

        @Override
        public Uri getExternalStorageDownloadsUri() {
            // Android 10 has a dedicated Downloads collection, so download entries are inserted
            // into it and looked up in it, not in the generic Files table.
            return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
    }

    /**
     * Pre-scoped-storage variant: rows carry the absolute target path in the DATA column, so the
     * directory tree has to exist on disk before the row is inserted.
     */
    @TargetApi(21)
    private static class Api21 {
        public ContentValues createMediaStoreContentValues(String fileName,
                                                           String mimeType,
                                                           String saveDirectory,
                                                           String internalDirectoryName) {
            // Resolves the shared public directory named by saveDirectory, such as Pictures or
            // Download. The full path is that directory, then the optional subfolder, then the
            // file name.
            File file = Environment.getExternalStoragePublicDirectory(saveDirectory);
            String path = FilePathManager.constructPath(file.getAbsolutePath(),
                    internalDirectoryName,
                    fileName);
            // Creates any missing parent folders of the target path, so the file later written
            // through the content URI has a directory to live in.
            FileUtil.makeParentDirs(new File(path));

            ContentValues values = new ContentValues();
            final MediaType mediaType = MediaType.fromMimeType(mimeType);
            switch (mediaType) {
                case IMAGE:
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Images.ImageColumns.DATA, path);
                    break;
                case VIDEO:
                    values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Video.VideoColumns.DATA, path);
                    break;
                case AUDIO:
                    values.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Audio.AudioColumns.DATA, path);
                    break;
                case TEXT:
                case APPLICATION:
                case UNKNOWN:
                    values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.Files.FileColumns.DATA, path);
                    break;
            }

            return values;
        }

        public Pair<String, String[]> getMediaStoreUriSelection(String fileName,
                                                                 String relativePath,
                                                                 MediaType mediaType) {
            Pair<String, String[]> results;

            // Uses the same argument order as the Android 10 variant. Here, though, the first
            // placeholder is matched against the DATA column, so the value passed as relativePath
            // is compared with the stored full file path.
            String[] selectionArgs = new String[]{relativePath, fileName};
            switch (mediaType) {
                case IMAGE: {
                    String selection = String.format("%1$s=? AND %2$s=?", MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    results = new Pair(selection, selectionArgs);
                    break;
                }
                case VIDEO: {
                    String selection = String.format("%1$s=? AND %2$s=?", MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DISPLAY_NAME);
                    results = new Pair(selection, selectionArgs);
                    break;
                }
                case AUDIO: {
                    String selection = String.format("%1$s=? AND %2$s=?", MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DISPLAY_NAME);
                    results = new Pair(selection, selectionArgs);
                    break;
                }
                case TEXT:
                case APPLICATION:
                case UNKNOWN: {
                    String selection = String.format("%1$s=? AND %2$s=?", MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME);
                    results = new Pair(selection, selectionArgs);
                    break;
                }
                default:
                    return null;
            }

            return results;
        }

        public Uri getExternalStorageUri(MediaType mediaType) {
            Uri uri;
            // Uses the fixed external content URI of each media collection. For non-media types
            // the "external" volume name selects the generic Files collection.
            switch (mediaType) {
                case VIDEO:
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case AUDIO:
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                case TEXT:
                case APPLICATION:
                case UNKNOWN:
                    uri = MediaStore.Files.getContentUri("external");
                    break;
                case IMAGE:
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                default:
                    return null;
            }

            return uri;
        }

        public Uri getExternalStorageDownloadsUri() {
            // There is no Downloads collection before Android 10, so download inserts and lookups
            // use the generic external Files collection.
            return MediaStore.Files.getContentUri("external");
        }
    }

    private ContentValues createMediaStoreContentValues(String fileName, String mimeType, String saveDirectory, String internalDirectoryName) {
        return API.createMediaStoreContentValues(fileName, mimeType, saveDirectory, internalDirectoryName);
    }

    Uri getExternalStorageUri(MediaType mediaType) {
        return API.getExternalStorageUri(mediaType);
    }

    Uri getExternalStorageDownloadsUri() {
        return API.getExternalStorageDownloadsUri();
    }

    /**
     * Inserts an empty row for the file and returns its content URI, or null when the insert
     * throws. ContentResolver.insert can itself return null, and callers treat that the same way.
     */
    Uri createMediaStoreFile(String fileName,
                             String mediatype,
                             String saveDirectory,
                             String internalDirectoryName) {
        // The Downloads directory takes precedence over the media type: a downloaded image goes
        // into the downloads collection, while any other directory uses the collection that
        // matches the mime type.
        Uri uri = saveDirectory.equals(Environment.DIRECTORY_DOWNLOADS)
                ? getExternalStorageDownloadsUri()
                : getExternalStorageUri(MediaType.fromMimeType(mediatype));

        Uri fileUri;
        try {
            ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
            ContentValues values = createMediaStoreContentValues(fileName,
                    mediatype,
                    saveDirectory,
                    internalDirectoryName);
            // The row must exist before any bytes are written, because writers open the file
            // through the URI returned here.
            fileUri = resolver.insert(uri, values);
        } catch (Exception e) {
            LOG.error("MediaStore insertion error , file name : " + fileName);
            return null;
        }

        return fileUri;
    }

    /**
     * Returns the number of rows removed. With a null where clause and null arguments, the URI
     * alone identifies the row; this is how the save methods discard an entry that was not fully
     * written.
     */
    int deleteMediaStoreFile(Uri mediaUri, String where, String[] selectionArgs) {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        return resolver.delete(mediaUri, where, selectionArgs);
    }

    /**
     * Copies any readable content into shared storage under targetName. The source's mime type is
     * kept, so it decides which collection receives the row.
     */
    Uri saveToMediaStore(@NonNull final Uri uri, @NonNull final String targetName, @NonNull final String saveDirectory, @Nullable final String internalDirectoryName) {
        final String mimeType = FileUtil.getMimeType(uri);
        final Uri mediaStoreUri = createMediaStoreFile(targetName, mimeType, saveDirectory, internalDirectoryName);
        if (mediaStoreUri == null) {
            return null;
        }

        // A failed copy would leave an empty or partial entry in the collection, so the inserted
        // row is deleted before returning null.
        if (!FileUtil.copy(uri, mediaStoreUri)) {
            deleteMediaStoreFile(mediaStoreUri, null, null);
            return null;
        }

        return mediaStoreUri;
    }

    /**
     * Always stored as a JPEG at quality 100 under the Pictures directory, whatever extension
     * targetName carries.
     */
    Uri saveToMediaStore(final Bitmap bitmap, final String targetName, String internalDirectoryName) {
        final Uri mediaStoreUri = createMediaStoreFile(targetName,
                "image/jpg",
                Environment.DIRECTORY_PICTURES,
                internalDirectoryName);
        if (mediaStoreUri == null) {
            return null;
        }

        final ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        boolean isSaved = false;

        ParcelFileDescriptor fileDescriptor = null;
        OutputStream stream = null;
        try {
            // Opens the inserted row for writing. The FileOutputStream wraps that descriptor, so
            // compress streams the encoded image straight into the MediaStore file.
            fileDescriptor = resolver.openFileDescriptor(mediaStoreUri, "w");
            stream = new FileOutputStream(fileDescriptor.getFileDescriptor());
            isSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                }
            }

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

        }

        // isSaved stays false when compress returns false or when any step threw; in both cases
        // the row is deleted below.
        if (isSaved) {
            return mediaStoreUri;
        }

        deleteMediaStoreFile(mediaStoreUri, null, null);
        return null;
    }

    /**
     * Finds an existing entry by file name and folder. The media type picks both the selection and
     * the collection. The result is the collection URI with the row id appended, or null when
     * nothing matches or a query throws.
     */
    Uri getMediaStoreUri(String fileName, String subFolder, MediaType mediaType) {
        Pair<String, String[]> pair = API.getMediaStoreUriSelection(fileName, subFolder, mediaType);
        if (pair == null) {
            return null;
        }
        String selection = pair.first;
        String[] selectionArgs = pair.second;

        Uri contentUri;
        String[] projection;

        // Only the _ID column is projected, because the returned URI is built from the id alone.
        switch (mediaType) {
            case IMAGE:
                contentUri = API.getExternalStorageUri(mediaType);
                projection = new String[]{MediaStore.Images.Media._ID};
                break;
            case VIDEO:
                contentUri =  API.getExternalStorageUri(mediaType);
                projection = new String[]{MediaStore.Video.Media._ID};
                break;
            case AUDIO:
                contentUri =  API.getExternalStorageUri(mediaType);
                projection = new String[]{MediaStore.Audio.Media._ID};
                break;
            case TEXT:
            case APPLICATION:
            case UNKNOWN:
                contentUri =  API.getExternalStorageUri(mediaType);
                projection = new String[]{MediaStore.Files.FileColumns._ID};
                break;
            default:
                return null;
        }

        Uri mediaId = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
            cursor = resolver.query(contentUri, projection, selection, selectionArgs, null);
            // When several rows match, only the first one is used.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                long id = cursor.getLong(columnIndex);

                contentUri = API.getExternalStorageUri(mediaType);
                mediaId = ContentUris.withAppendedId(contentUri, id);
            } else {
                // The cursor is closed here because the variable is reused for the downloads
                // query, and the finally block closes only the last cursor assigned.
                if (cursor != null) {
                    cursor.close();
                }
                // Not found in the media collection, look it up among downloads
                cursor = resolver.query(API.getExternalStorageDownloadsUri(), projection, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Every _ID constant resolves to the same "_id" column, so reading it through
                    // the Files constant works for any media type.
                    int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    long id = cursor.getLong(columnIndex);

                    // The id comes from the downloads query, so it is appended to the downloads
                    // collection URI rather than the media collection URI.
                    contentUri = getExternalStorageDownloadsUri();
                    mediaId = ContentUris.withAppendedId(contentUri, id);
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaId;
    }

    boolean isMediaStoreUri(@Nullable final Uri uri) {
        return uri != null &&
                ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) &&
                MediaStore.AUTHORITY.equals(uri.getAuthority());
    }


}
