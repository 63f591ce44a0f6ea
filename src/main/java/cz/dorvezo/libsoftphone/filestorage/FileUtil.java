/*
 * Static helpers for files and content Uris, using the Context from AndroidUtil.getContext().
 * Every copy overload ends in one stream-to-stream loop, so Uri, File and stream sources share the
 * same copy logic. Other helpers create parent directories, save a Bitmap as JPEG, join path
 * segments, hand out raw file descriptors, read text files, and work out MIME types, extensions
 * and display names. Those lookups cover plain paths, content Uris and document-provider virtual
 * files. Most failures come back as false, null or -1 rather than as exceptions.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil extends AndroidUtil {
    private static final Log LOG = new Log(FileUtil.class);

    /**
     * Cuts at the last dot anywhere in the string, so "archive.tar.gz" gives "archive.tar"; a name
     * with no dot comes back unchanged.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index == -1) {
            return fileName;
        }

        return fileName.substring(0, index);
    }

    /**
     * Both streams come from the ContentResolver. Any exception, including a failed open, is
     * logged and turns into false. The finally block closes output before input and ignores errors
     * from either close.
     */
    static boolean copy(Uri sourceUri, Uri targetUri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            ContentResolver resolver = getContext().getContentResolver();
            in = resolver.openInputStream(sourceUri);
            out = resolver.openOutputStream(targetUri);
            return copy(in, out);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The input stream is closed by try-with-resources. A missing or unreadable source makes the
     * constructor throw, which gives false.
     */
    static boolean copy(@NonNull File source, @NonNull File dest) {
        try (InputStream in = new FileInputStream(source)) {
            return copy(in, dest);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * openInputStream can return null. That case goes on to copy(InputStream, File), which returns
     * false for a null stream.
     */
    static boolean copy(@NonNull Uri source, @NonNull File dest) {
        try (InputStream in = getContext().getContentResolver().openInputStream(source)) {
            return copy(in, dest);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean copy(InputStream in, @NonNull File dest) {
        try {
            // The target directory has to exist before the output file is opened
            if (!makeParentDirs(dest)) {
                return false;
            }

            // Opening FileOutputStream creates dest or truncates an existing file before any byte
            // is copied.
            try (OutputStream out = new FileOutputStream(dest)) {
                if (in == null) {
                    return false;
                }

                return copy(in, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 at end of stream. Neither stream is closed
     * here, so callers keep ownership of both.
     */
    static boolean copy(@NonNull InputStream in, @NonNull OutputStream out) {
        try {
            byte[] buf = new byte[4096];
            int size;
            while ((size = in.read(buf)) > 0) {
                out.write(buf, 0, size);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parent directories are made first. The bitmap is written as JPEG at quality 100, and an
     * exception during open or compress is logged and returns false.
     */
    static boolean savePhoto(@NonNull Bitmap photo, File photoFile) {
        LOG.info("savePhoto: Saving photo to file: " + photoFile.getAbsolutePath());
        try {
            if (!makeParentDirs(photoFile)) {
                LOG.warning("savePhoto: Creating parent directories failed!");
                return false;
            }

            FileOutputStream fos = new FileOutputStream(photoFile);
            photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            return true;
        } catch (Exception e) {
            LOG.warning("savePhoto: Saving has thrown an exception: " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * getAbsoluteFile gives a relative name such as "a.txt" a parent (the working directory).
     * mkdirs creates every missing level, so "x/y/z.txt" creates both x and y.
     */
    public static boolean makeParentDirs(@NonNull File file) {
        File parentDir = file.getAbsoluteFile().getParentFile();

        if (parentDir.exists()) {
            return true;
        }

        if (parentDir.mkdirs()) {
            return true;
        } else {
            LOG.error("makeParentDirs: Failed to make directory %s", parentDir);
            return false;
        }
    }


    /**
     * Joins the segments in order, so ("a", "b", "c") gives a/b/c. With no arguments at all the
     * result is null.
     */
    public static File getFileAt(String... filePath) {
        if (filePath.length == 0) {
            return null;
        }

        File file = new File(filePath[0]);

        for (int index = 1; index < filePath.length; index++) {
            file = new File(file, filePath[index]);
        }

        return file;
    }

    public static int getNativeFileDescriptor(Uri uri, String mode) {
        ContentResolver resolver = getContext().getContentResolver();

        try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, mode)) {
            if (afd != null) {
                // detachFd hands the raw descriptor to the caller, so closing afd at the end of
                // the try does not close it; the caller must close it. Any failure or a null
                // descriptor yields -1.
                return afd.getParcelFileDescriptor().detachFd();
            }
        } catch (Exception e) {
            // do nothing
        }

        return -1;
    }

    /**
     * getFileExtension returns the dot too, hence substring(1). "/x/song.ogg" is special-cased to
     * "audio/ogg" (the match is case-sensitive). Other extensions go through MimeTypeMap, and an
     * unknown one, or a path with no extension, falls back to "application/octet-stream".
     */
    public static String getMimeType(String filePath) {
        String fileExtension = FileUtil.getFileExtension(filePath);
        String mimeType = "application/octet-stream";
        if (fileExtension.length() > 0) {
            String extension = fileExtension.substring(1);
            final String oggExt = "ogg";

            if (oggExt.equals(extension)) {
                mimeType = "audio/ogg";
            } else {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            if (TextUtils.isEmpty(mimeType)) {
                // know nothing
                mimeType = "application/octet-stream";
            }
        }

        return mimeType;
    }

    public static MediaType getMediaType(String filePath) {
        // The MIME type comes from the file's extension, not from its contents.
        String mimeType = getMimeType(filePath);
        return MediaType.fromMimeType(mimeType);
    }

    public static String  getMimeType(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();

        // The type is whatever the provider reports, and can be null.
        return resolver.getType(uri);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static String getVirtualFileMimeType(Uri uri) {
        if (!isVirtualFile(uri)) {
            return null;
        } else {
            ContentResolver resolver = getContext().getContentResolver();
            String[] streamTypes = resolver.getStreamTypes(uri, "*/*");
            // Asks for stream types matching any MIME pattern and takes the first one offered; a
            // null or empty answer gives null.
            return (streamTypes != null && streamTypes.length != 0) ? streamTypes[0] : null;
        }
    }

    /**
     * A dot only counts if it comes after the last separator. "/a/b.txt" gives ".txt", while
     * "/a.b/c" gives "" because the dot lies in a directory name. Null or empty input gives "".
     */
    public static String getFileExtension(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        } else {
            int dotPos = filePath.lastIndexOf(".");
            int slash = filePath.lastIndexOf(File.separator);
            return (dotPos >= 0 && dotPos > slash) ? filePath.substring(dotPos) : "";
        }
    }

    public static String getFileExtension(Uri uri) {
        // An extension mapped from the provider's MIME type comes without a leading dot. The
        // display-name fallback returns the getFileExtension(String) form, which keeps the dot.
        String mime = MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType(uri));
        if (mime != null)
            return mime;

        return getFileExtension(getFileNameFromUri(getContext(), uri));
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static String getVirtualFileExtension(Uri uri) {
        if (!isVirtualFile(uri)) {
            return null;
        } else {
            // Maps the first stream type reported for the virtual file to an extension.
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(getVirtualFileMimeType(uri));
        }
    }

    @Nullable
    public static String getFileNameFromUri(@NonNull Context context, @NonNull Uri uri) {
        // Only content Uris are queried for DISPLAY_NAME. parseFileName may add an extension
        // derived from the MIME type, and an empty display name gives null. A null or empty
        // cursor, an IllegalArgumentException, or any other scheme falls back to the Uri's last
        // path segment.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context
                    .getContentResolver()
                    .query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String displayNameFile = cursor.getString(
                            cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    return !TextUtils.isEmpty(displayNameFile)
                            ? parseFileName(displayNameFile, uri) : null;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        return uri.getLastPathSegment();
    }

    /**
     * Resolves a virtual file name from the given (from DocumentsProvider) Uri.
     * Returns the name if the file is virtual, returns `null` otherwise.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static String getVirtualFileNameFromUri(@NonNull Context context, @NonNull Uri uri) {
        // The display name is looked up the same way as in getFileNameFromUri, but
        // parseVirtualFileName rebuilds it with the virtual extension and gives null when there is
        // none.
        if (!isVirtualFile(uri)) {
            return null;
        }
        String result = null;
        try (Cursor cursor = context
                .getContentResolver()
                .query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String displayNameFile = cursor.getString(
                        cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                result = !TextUtils.isEmpty(displayNameFile)
                        ? parseVirtualFileName(displayNameFile, uri) : null;
            }
        } catch (IllegalArgumentException ignored) {
        }

        return result;
    }

    /**
     * Each line is followed by "\n", so the text always ends with a newline and "\r\n" endings
     * become "\n". Null comes back only if the file cannot be opened. An IOException partway
     * through keeps what was read so far.
     */
    public static String readFile(File file) {
        FileReader reader;

        try {
            reader = new FileReader(file);
        } catch (FileNotFoundException e) {
            LOG.warning("File %s not found", file.getAbsolutePath());
            return null;
        }

        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder stringBuilder = new StringBuilder();
        String line;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        } catch (IOException e) {
            LOG.warning("IOException while reading file %s:\n%s", file.getAbsolutePath(), e);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException ignored) {
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Checks if the given (from DocumentsProvider) Uri is virtual.
     * Returns whether the file is virtual, returns `false` otherwise.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static boolean isVirtualFile(Uri uri) {
        if (!DocumentsContract.isDocumentUri(getContext(), uri)) {
            return false;
        } else {
            try {
                ContentResolver resolver = getContext().getContentResolver();
                Cursor cursor = resolver.query(uri, new String[]{Document.COLUMN_FLAGS}, null, null, null);
                // A non-null cursor is expected for a document Uri
                int flags = (cursor.moveToFirst()) ? cursor.getInt(0) : 0;
                cursor.close();
                // Tests the bit with value 512 in the document's flags column. An SQLiteException
                // from the query also gives false.
                return (flags & 512) != 0;
            } catch (SQLiteException e) {
                return false;
            }
        }
    }

    /**
     * Handle MIME type for files without extension
     */
    @Nullable
    private static String parseFileName(@NonNull String displayNameFile, @NonNull Uri uri) {
        // split drops trailing empty parts. "report" gives one part, so an extension from the
        // Uri's MIME type is appended, for example "report.pdf". ".hidden" gives two parts and is
        // kept as is.
        String[] file      = displayNameFile.split("\\.");
        boolean  isNoExt   = file.length < 2;

        if (isNoExt) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType(uri));
            if (!TextUtils.isEmpty(ext))
                return String.format("%s.%s", displayNameFile, ext);
        }

        return displayNameFile;
    }

    /**
     * Handle getting extension for virtual files
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static String parseVirtualFileName(@NonNull String displayNameFile, @NonNull Uri uri) {
        // Keeps only the text before the first dot and appends the virtual extension, so
        // "notes.draft" with extension "pdf" becomes "notes.pdf". With no extension the result is
        // null.
        String[] file = displayNameFile.split("\\.");
        String ext = getVirtualFileExtension(uri);

        if (!TextUtils.isEmpty(ext))
            return String.format("%s.%s", file[0], ext);

        return null;
    }
}
