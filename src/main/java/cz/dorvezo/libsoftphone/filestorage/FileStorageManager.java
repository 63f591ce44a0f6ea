package cz.dorvezo.libsoftphone.filestorage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Centralized per content type file management.
 * All file operations should go through this file manager.
 */
public final class FileStorageManager {

    // Content types
    public static final int MEDIA = 0;
    public static final int RECORDINGS = 1;
    public static final int RINGTONES = 2;
    public static final int NOTIFICATIONS = 3;
    public static final int DOWNLOADS = 4;
    public static final int BACKUP = 5;
    public static final int QD_ICON = 6;
    public static final int LOGGING = 7;

    // Storage types
    public static final int EXTERNAL = 0;
    public static final int APP_EXTERNAL = 1;
    public static final int INTERNAL = 2;

    /**
     * This annotation is kept only in source and lists no values, so it only documents the
     * parameter; any int is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentType {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface StorageType {}

    private final static Log LOG = new Log(FileStorageManager.class);
    /**
     * The managers are static, so all instances and all static calls share the same state.
     */
    private static MediaStoreManager mMediaStoreManager = new MediaStoreManager();
    private static FilePathManager mFilePathManager = new FilePathManager();
    private static FilesMigration mFilesMigration = new FilesMigration();

    /**
     * The authority is the application id plus ".files"; an id of a.b gives "a.b.files".
     * FileProvider.getUriForFile only accepts an authority matching a declared provider, otherwise
     * getUri falls back to a file Uri.
     */
    private static final String FILE_PROVIDER_AUTHORITY = String.format("%s%s",
            AndroidUtil.getApplicationId(),
            ".files");

    public static void onContextInitialized() {
        // Legacy internal files are migrated once an application context exists.
        mFilesMigration.migrateInternalLegacyFiles();
    }

    public static boolean isUserPendingMigration() {
        return mFilesMigration.isUserPendingMigration();
    }

    public static boolean isMigrationInProgress() {
        return mFilesMigration.isMigrationInProgress(null);
    }

    public static void migrateExternalRecordings(@NonNull List<DocumentFile> recordings,
                                                 @Nullable MigrationListener listener) {
        mFilesMigration.migrateExternalRecordings(recordings, listener);
    }

    /**
     * Returns a native descriptor for the path, or -1. External files are opened by their media
     * store Uri, others by a FileProvider or file Uri.
     */
    public int openFile(String filePath, boolean write) {
        File file = new File(filePath);

        Uri storageUri;
        // Opening for reading never creates a file; a missing file gives -1 at once.
        if (!file.exists()) {
            if (!write) {
                return -1;
            }

            storageUri = create(file);
        } else {
            storageUri = getUri(file);
        }

        int fd = FileUtil.getNativeFileDescriptor(storageUri, write ? "rw" : "r");
        // A descriptor failure with no content removes the file, so a file just created for
        // writing isn't left behind empty. A missing file gives -2 and an empty one gives 0, and
        // both count. An existing non-empty file is kept.
        if (fd == -1 && getFileSize(filePath) <= 0) {
            delete(file);
        }

        return fd;
    }

    public boolean deleteFile(String filePath) {
        File file = new File(filePath);
        return delete(file);
    }

    public int getFileSize(String filePath) {
        File file = new File(filePath);

        if (!file.exists()) {
            // -2 marks a missing file, distinct from an existing empty one, which gives 0.
            return -2;
        }

        int fileSize;
        try (ParcelFileDescriptor fd = AndroidUtil.getContext().getContentResolver().openFileDescriptor(getUri(file), "r")) {
            // The size is narrowed to int, so it is exact only up to Integer.MAX_VALUE bytes,
            // about 2 GiB.
            fileSize = (int) fd.getStatSize();
        } catch (Exception e) {
            // Any failure to open the descriptor, including a null Uri, falls back to the length
            // reported by the file system.
            fileSize = (int)file.length();
        }

        return fileSize;
    }

    /*
     ****************************************************************
     ******************** Path getters ******************************
     ****************************************************************
     */

    /**
     * @return a path to a base application directory located in the internal storage
     */
    public String getBaseDirectory() {
        return mFilePathManager.getBaseDirectory();
    }

    /**
     * @return a path to the application files directory located in the internal storage
     */
    public String getAppFilesDirectory() {
        return mFilePathManager.getAppFilesDirectory();
    }

    /**
     * @return a path where the app should upload its files
     */
    public String getUploadsDirectory() {
        return mFilePathManager.getUploadsDirectory();
    }

    /**
     * @return a path where the app can download files
     */
    public  String getDownLoadsDirectory() {
        return mFilePathManager.getDownLoadsDirectory();
    }

    /**
     * @return a path where the app should store its cache
     */
    public String getCacheDirectory() {
        return mFilePathManager.getCacheDirectory();
    }

    /**
     * @return a path where the app should store the private data
     */
    public String getPrivateDataDirectory() {
        return mFilePathManager.getPrivateDataDirectory();
    }

    /**
     * @return a path where the app can store its temporary data
     */
    public String getPrivateTempDirectory() {
        return mFilePathManager.getPrivateTempDirectory();
    }

    /**
     * Retrieves a directory in a top-level Android shared directory, e.g. Pictures.
     *
     * @param externalDirName a path to the Android shared directory or a custom subdirectory in it
     * @return a path to the shared directory, or null, if the operation was not successful
     */
    public String getSharedDirectory(String externalDirName) {
        return mFilePathManager.getSharedDirectory(externalDirName);
    }

    /**
     * @param callRecordingEnabled selects between the directory for all call recordings
     * and the directory for expandable call recordings
     *
     * @return a path for storing (expandable) call recordings
     */
    public String getRecordingDirectory(boolean callRecordingEnabled) {
        return mFilePathManager.getRecordingDirectory(callRecordingEnabled);
    }

    /*
     ****************************************************************
     ******************** File manipulation *************************
     ****************************************************************
     */

    /**
     * Determines a corresponding storage directory depending on the input arguments.
     * @param contentType content type of the file to which the storage directory is sought.
     * See {@link ContentType}
     * @param mediaType media type of the file to which the storage directory is sought.
     * @param storageType type of a storage to be used.
     * @return corresponding storage directory for a general case.
     */
    public static String getStorageDirectory(int contentType,
                                             MediaType mediaType,
                                             int storageType) {
        return mFilePathManager.getStorageDirectory(contentType,
                mediaType,
                storageType);
    }

    @TargetApi(30)
    public static void takePersistableUriPermission(List<Uri> uris, int rwFlags) {
        for (Uri uri : uris) {
            try {
                // Each Uri is handled on its own; a SecurityException for one is logged and the
                // remaining Uris are still taken.
                AndroidUtil.getContext().getContentResolver().takePersistableUriPermission(uri, rwFlags);
            }
            catch (SecurityException e) {
                LOG.warning(e.getMessage());
            }
        }
    }

    @TargetApi(30)
    public static void releasePersistableUriPermissions(List<Uri> uris, int rwFlags) {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();

        for (Uri uri : uris) {
            // Unlike taking, an exception here isn't caught; it stops the loop and leaves the
            // later Uris held.
            resolver.releasePersistableUriPermission(uri, rwFlags);
        }
    }

    @TargetApi(30)
    public static void releaseAllPersistableUriPermissions() {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        for (UriPermission persistableUriPermission: resolver.getPersistedUriPermissions()) {
            // Every persisted grant is released for both read and write access.
            resolver.releasePersistableUriPermission(persistableUriPermission.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public static boolean isEmpty(@Nullable File file) {
        long fileSize;
        if (file == null) {
            return true;
        }

        // A descriptor that can't be opened falls back to File.length(), which is 0 for a missing
        // file, so a missing file is also reported as empty. Null counts as empty too.
        try (ParcelFileDescriptor fd = AndroidUtil.getContext().getContentResolver().openFileDescriptor(getUri(file), "r")) {
            fileSize = fd.getStatSize();
        } catch (Exception e) {
            fileSize = file.length();
        }

        return fileSize == 0;
    }

    /**
     * Attempts to create a file at the given path. Files in the external storage are created
     * through the media store, other files are created together with their parent directories.
     *
     * @param file     A file to be created.
     *
     * @return A Uri of the created file, or null if the file could not be created.
     */
    private static Uri create(File file) {
        if (isExternalStorageFile(file)) {
            FilePathManager.ExternalDirectory externalDirectory = mFilePathManager.getBaseExternalDirectory(file);
            if (externalDirectory == null) {
                return null;
            }

            return mMediaStoreManager.createMediaStoreFile(file.getName(),
                    FileUtil.getMimeType(file.getName()),
                    externalDirectory.getName(),
                    mFilePathManager.getExternalTargetFolder(file));
        }

        try {
            FileUtil.makeParentDirs(file);
            // An already existing file gives null, as createNewFile returns false; any exception
            // also gives null.
            if (file.createNewFile()) {
                return getUri(file);
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    public static boolean mkDirs(File file) {
        // An existing path returns true even when it is a regular file and not a folder.
        if (file.exists()) {
            return true;
        }

        if (isExternalStorageFile(file)) {
            FilePathManager.ExternalDirectory externalDirectory = mFilePathManager.getBaseExternalDirectory(file);
            if (externalDirectory == null) {
                return false;
            }

            String externalTargetFolder = mFilePathManager.getExternalTargetFolder(file);

            // The folder is created by creating and deleting a placeholder file of the matching media type
            String fileName;
            // The extension sets the MIME type, which has to suit the collection of the shared
            // directory; any other media type can't be created this way and gives false.
            switch (externalDirectory.getMediaType())
                {
            case IMAGE:
                    fileName = "emptyfile.jpg";
                    break;
            case VIDEO:
                    fileName = "emptyfile.mp4";
                    break;
            case AUDIO:
                    fileName = "emptyfile.wav";
                    break;
            case TEXT:
                    fileName = "emptyfile.txt";
                    break;
            case APPLICATION:
                    fileName = "emptyfile.pdf";
                    break;
            default:
                    return false;
                }

            Uri newFile = mMediaStoreManager.createMediaStoreFile(fileName,
                    FileUtil.getMimeType(fileName),
                    externalDirectory.getName(),
                    externalTargetFolder);
            if (newFile != null) {
                // The deletion result is ignored; the folder counts as created once the insert
                // succeeded.
                mMediaStoreManager.deleteMediaStoreFile(newFile, null, null);
                return true;
            } else {
                return false;
            }
        } else {
            return file.mkdirs();
        }
    }

    /**
     * Creates a file with the given file name for a specified content and storage type.
     * The file name has to include an appropriate extension.
     * The extension determines a right subdirectory to be used.
     *
     * @param fileName A complete file name including extension.
     * @param contentType A a content (file) type determining a general storage directory.
     * See {@link FileStorageManager.ContentType}
     * @param storageType A storage type, where the file should be created.
     * @return An Uri to the created file, or null if the file creation wasn't successful.
     */
    @Nullable
    public static Uri create(@NonNull String fileName,
                             int contentType,
                             int storageType) {
        if (storageType == EXTERNAL) {
            FilePathManager.ExternalDirectory externalDirectory = mFilePathManager.getBaseExternalDirectory(contentType, fileName);
            if (externalDirectory == null) {
                return null;
            }
            return mMediaStoreManager.createMediaStoreFile(fileName,
                    FileUtil.getMimeType(fileName),
                    externalDirectory.getName(),
                    mFilePathManager.getTargetFolder(contentType, storageType));
        }

        MediaType mediaType = FileUtil.getMediaType(fileName);
        File newFile = new File(mFilePathManager.getStorageDirectory(contentType,
                mediaType,
                storageType),
                fileName);

        FileUtil.makeParentDirs(newFile);

        try {
            // createNewFile returns false for an existing file, so an existing file gives null
            // rather than being reused.
            if (newFile.createNewFile()) {
                return getUri(newFile);
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    @Nullable
    public static File getFile(@NonNull String fileName,
                               int contentType,
                               int storageType) {
        MediaType mediaType = FileUtil.getMediaType(fileName);
        // Only INTERNAL uses this folder, to place the private data copy.
        String appSubFolder = mFilePathManager.getTargetFolder(contentType, storageType);

        // For EXTERNAL the file needs a media store entry and must also exist at the path; a media
        // store match alone isn't enough.
        switch (storageType) {
            case EXTERNAL:
                String externalRelPath = mFilePathManager.getMediaStoreRelativePath(fileName, contentType);
                Uri uri = mMediaStoreManager.getMediaStoreUri(fileName, externalRelPath, mediaType);
                if (uri == null) {
                    return null;
                }

                File file = new File(mFilePathManager.getStorageDirectory(contentType,
                        mediaType,
                        storageType),
                        fileName);
                if (file.exists()) {
                    return file;
                }

              break;
            case APP_EXTERNAL: {
                File storageFile = new File(mFilePathManager.getStorageDirectory(contentType,
                        mediaType,
                        storageType),
                        fileName);
                if (storageFile.exists()) {
                    return storageFile;
                }

                break;
            }
            case INTERNAL: {
                File storageFile = new File(mFilePathManager.getStorageDirectory(contentType,
                        mediaType,
                        storageType),
                        fileName);
                // Locations are tried in the order storage directory, cache, private data
                // directory; when the name exists in several, the first hit wins.
                if (storageFile.exists()) {
                    return storageFile;
                }

                File cacheFile = new File(FilePathManager.constructPath(mFilePathManager.getCacheDirectory(),
                        fileName));

                if (cacheFile.exists()) {
                    return cacheFile;
                }

                File privateFile = new File(FilePathManager.constructPath(mFilePathManager.getPrivateDataDirectory(),
                        appSubFolder,
                        fileName));
                if (privateFile.exists()) {
                    return privateFile;
                }

                break;
            }
            default:
                // Unknown storage types find nothing and give null.
                break;
        }

        return null;
    }

    /**
     * Stores the contents of the given source file into a specified content and storage type.
     * The file name has to include an appropriate extension.
     * The extension determines a right subdirectory to be used.
     *
     * @param sourceFile A source file from which the contents are copied.
     * @param contentType A a content (file) type determining a general storage directory.
     * See {@link FileStorageManager.ContentType}
     * @param storageType A storage type, where the file should be created. The value has to be one of the
     * {@link FileStorageManager.StorageType}.
     * @return an Uri to the modified file upon successful operation, or null otherwise.
     */
    @Nullable
    public static Uri save(@NonNull File sourceFile, int contentType, int storageType) {
        return save(getUri(sourceFile),
                sourceFile.getName(),
                contentType,
                storageType);
    }

    /**
     * Stores the contents of the given source file dependent on content and storage type.
     * The file name has to include an appropriate extension.
     * The extension determines a right subdirectory to be used.
     *
     * @param sourceFileUri A source file URI from which the contents are copied.
     * @param sourceFileName A source file name.
     * @param contentType A a content (file) type determining a general storage directory.
     * See {@link FileStorageManager.ContentType}
     * @param storageType A storage type, where the file should be created. The value has to be one of the
     * {@link FileStorageManager.StorageType}.
     * @return an Uri to the modified file upon successful operation, or null otherwise.
     */
    @Nullable
    public static Uri save(@NonNull Uri sourceFileUri,
                           @NonNull String sourceFileName,
                           int contentType,
                           int storageType) {
        if (storageType == EXTERNAL) {
            FilePathManager.ExternalDirectory externalDirectory = mFilePathManager.getBaseExternalDirectory(contentType, sourceFileName);
            if (externalDirectory == null) {
                return null;
            }
            // For EXTERNAL the media store creates the entry and copies the contents in one step.
            return mMediaStoreManager.saveToMediaStore(sourceFileUri,
                    sourceFileName,
                    externalDirectory.getName(),
                    mFilePathManager.getTargetFolder(contentType, storageType));
        }

        // For the other storage types create gives null when a file of this name already exists,
        // so an existing file is never overwritten.
        Uri fileUri = create(sourceFileName, contentType, storageType);
        if (fileUri == null) {
            return null;
        }
        if (FileUtil.copy(sourceFileUri, fileUri)) {
            return fileUri;
        } else {
            // On a failed copy the new file is looked up by name and deleted, so no partial copy
            // stays behind.
            delete(sourceFileName, contentType, storageType);
            return null;
        }
    }

    /**
     * Stores the provided contents into a storage driven by decoded arguments.
     * The file name has to include an appropriate extension.
     * The extension determines a right subdirectory to be used.
     *
     * @param contents An input stream containing the contents of the file that has to be saved.
     * @param fileName A complete file name including extension. The extension determines
     * a subfolder within a storage location.
     * @param contentType A a content (file) type determining a general storage directory.
     * See {@link FileStorageManager.ContentType}
     * @param storageType A storage type, where the file should be created. The value has to be one of the
     * {@link FileStorageManager.StorageType}.
     * @return An Uri to the modified file upon successful operation, or null otherwise.
     */
    @Nullable
    public static Uri save(@NonNull InputStream contents,
                           @NonNull String fileName,
                           int contentType,
                           int storageType) {
        Uri fileUri = create(fileName,
                contentType,
                storageType);
        if (fileUri == null) {
            return null;
        }

        // The output stream is closed here; the input stream is not and stays with the caller.
        try (OutputStream outputStream = getOutputStream(fileUri)) {
            if (FileUtil.copy(contents, outputStream)) {
                return fileUri;
            }
            else {
                // A failed copy removes the created file again by looking it up by name, so no
                // partial file stays behind.
                delete(fileName, contentType, storageType);
                return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the contents of the given URI to the provided file output stream.
     *
     * @param srcFileUri A source file URI.
     * @return true upon successful operation, or false otherwise.
     */
    public static boolean save(@NonNull Uri srcFileUri, @NonNull FileOutputStream fileOutputStream) {
        // Only the source stream is closed here; the output stream stays open and belongs to the
        // caller. Any exception gives false.
        try {
            InputStream inputStream = getInputStream(srcFileUri);
            try (InputStream srcFileInputStream = inputStream) {
                return FileUtil.copy(srcFileInputStream, fileOutputStream);
            }
        } catch (Exception e) {
            return false;
        }
    }

    @RequiresApi(24)
    public static boolean saveVirtualFile(@NonNull Uri srcFileUri, @NonNull FileOutputStream fileOutputStream) {
        // As with save, the output stream is left open for the caller to close.
        try(InputStream srcFileInputStream = getInputStreamForVirtualFile(srcFileUri)) {
            return FileUtil.copy(srcFileInputStream, fileOutputStream);
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Stores the contents of the provided bitmap into a storage driven by decoded input parameters.
     * The file name has to include an appropriate extension, see
     * {@link cz.dorvezo.libsoftphone.filestorage.FileUtil#getMediaType(String)}.
     * The extension determines a right subdirectory to be used.
     *
     * @param bitmap A bitmap with the contents to be stored in a file.
     * @param fileName A complete file name including extension. The extension determines
     * a subfolder within a storage location.
     * @param storageType A storage type, where the file should be created. The value has to be one of the
     * {@link FileStorageManager.StorageType}.
     * @return An Uri to the modified file upon successful operation, or null otherwise.
     */
    @Nullable
    public static Uri save(@NonNull Bitmap bitmap,
                           @NonNull String fileName,
                           int storageType) {
        if (storageType == EXTERNAL) {
            // For EXTERNAL the media store writes the bitmap under the MEDIA target folder.
            return mMediaStoreManager.saveToMediaStore(bitmap,
                    fileName,
                    mFilePathManager.getTargetFolder(MEDIA, storageType));
        }

        // Bitmaps always go under MEDIA with the IMAGE media type; an existing file of this name
        // gives null.
        File newFile = new File(mFilePathManager.getStorageDirectory(MEDIA, MediaType.IMAGE, storageType),
                fileName);

        FileUtil.makeParentDirs(newFile);

        try {
            if (newFile.createNewFile() && FileUtil.savePhoto(bitmap, newFile)) {
                return getUri(newFile);
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Stores the contents of the provided byte array into a storage driven by decoded arguments.
     * The file name has to include an appropriate extension.
     * The extension determines a right subdirectory to be used.
     *
     * @param contents A byte array from which the contents are copied.
     * @param fileName A complete file name including extension. The extension determines
     * a subfolder within a storage location.
     * @param contentType A a content (file) type determining a general storage directory.
     * See {@link FileStorageManager.ContentType}
     * @param storageType A storage type, where the file should be created. The value has to be one of the
     * {@link FileStorageManager.StorageType}.
     * @return An Uri to the modified file upon successful operation, or null otherwise.
     */
    @Nullable
    public static Uri save(byte[] contents,
                           @NonNull String fileName,
                           int contentType,
                           int storageType) {
        // Null contents make ByteArrayInputStream throw NullPointerException. The stream isn't
        // closed here, which is harmless because closing a ByteArrayInputStream has no effect.
        InputStream inputStream = new ByteArrayInputStream(contents);
        return save(inputStream, fileName, contentType, storageType);
    }

    /**
     * Stores the contents of the given URI in cache.
     *
     * @param sourceFileUri A source file URI from which the contents are copied.
     * @param fileName A complete file name including extension.
     * @return An Uri to the modified file upon successful operation, or null otherwise.
     */
    public static Uri saveToCache(Uri sourceFileUri, String fileName) {
        // If the cache file can't be created, getUri receives null and returns null.
        File cacheFile = createCacheFile(fileName);
        Uri cacheUri = getUri(cacheFile);

        if (FileUtil.copy(sourceFileUri, cacheUri)) {
            return cacheUri;
        }
        else {
            return null;
        }
    }

    /**
     * Stores the contents of the given source file in cache.
     *
     * @param srcFile A source file from which the contents are copied.
     * @param fileName A complete file name including extension.
     * @return An Uri to the modified file upon successful operation, or null otherwise.
     */
    public static Uri saveToCache(File srcFile, String fileName) {
        File cacheFile = createCacheFile(fileName);

        if (FileUtil.copy(srcFile, cacheFile)) {
            return getUri(cacheFile);
        }
        else {
            return null;
        }
    }

    /**
     * An existing cache file of this name is deleted first, so createNewFile can succeed and a
     * later save replaces the older contents.
     */
    public static File createCacheFile(String fileName) {
        File cacheFile = new File(FilePathManager.constructPath(mFilePathManager.getCacheDirectory(),
                fileName));
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        FileUtil.makeParentDirs(cacheFile);
        try {
            if (cacheFile.createNewFile()) {
                return cacheFile;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Stores the contents of the given URI in private files storage.
     *
     * @param srcFileUri A source file URI from which the contents are copied.
     * @param fileName A complete file name including extension.
     * @return An Uri to the modified file upon successful operation, or null otherwise.
     */
    public static Uri saveToPrivateStorage(Uri srcFileUri, String fileName, int contentType) {
        // Unlike the cache, an existing private file isn't removed, so createPrivateFile returns
        // null for a name already in use.
        File privateFile = createPrivateFile(fileName, contentType);
        Uri cacheUri = getUri(privateFile);

        if (FileUtil.copy(srcFileUri, cacheUri)) {
            return cacheUri;
        }
        else {
            return null;
        }
    }

    /**
     * Creates a file in private files storage.
     *
     * @param fileName A complete file name including extension.
     * @return A File in the private files storage upon successful operation, or null otherwise.
     */
    public static File createPrivateFile(String fileName, int contentType) {
        String privateFolder = mFilePathManager.getTargetFolder(contentType, INTERNAL);
        File privateFile = new File(FilePathManager.constructPath(mFilePathManager.getPrivateDataDirectory(),
                privateFolder,
                fileName));

        FileUtil.makeParentDirs(privateFile);

        try {
            if (privateFile.createNewFile()) {
                return privateFile;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /*
     ****************************************************************
     ******************** Uri helpers *******************************
     ****************************************************************
     */

    /**
     * Retrieves an Uri of the given a File.
     * @param file A File for which the Uri is sought.
     * @return  An Uri corresponding to a given File, or null otherwise.
     */
    public static Uri getUri(File file) {
        if (file == null) {
            return null;
        }

        // The media store lookup gives null when no entry matches the name and relative path.
        if (isExternalStorageFile(file)) {
            return mMediaStoreManager.getMediaStoreUri(file.getName(),
                    mFilePathManager.getMediaStoreRelativePath(file),
                    FileUtil.getMediaType(file.getName()));
        }

        try {
            return FileProvider.getUriForFile(AndroidUtil.getContext(),
                    FILE_PROVIDER_AUTHORITY,
                    file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }

    /**
     * Retrieves an input stream for a specified URI.
     * @param fileUri A file URI for which the corresponding content stream is sought.
     * @return An InputStream for contents of an Uri, or null if an input stream couldn't be retrieved
     * for that URI.
     */
    public static InputStream getInputStream(Uri fileUri) {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();

        try {
            // Failures are logged and give null; callers have to handle a null stream.
            return resolver.openInputStream(fileUri);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return null;
        }
    }

    @RequiresApi(24)
    private static InputStream getInputStreamForVirtualFile(Uri fileUri) {

        // Non-virtual Uris give null here; they are read through getInputStream instead.
        if (!FileUtil.isVirtualFile(fileUri)) {
            return null;
        }

        String mimeType = FileUtil.getVirtualFileMimeType(fileUri);
        if (mimeType == null) {
            return null;
        }

        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();

        try {
            // Virtual files are read through a typed descriptor converted to a MIME type the
            // provider offers. A null descriptor throws on createInputStream and also ends as
            // null.
            return resolver.openTypedAssetFileDescriptor(fileUri, mimeType, null).createInputStream();
        } catch (Exception e) {
            return null;
        }
    }

    public static FileOutputStream getOutputStream(Uri fileUri) {
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();

        try {
            // A stream of any class other than FileOutputStream makes the cast throw, which is
            // caught and turned into null like any other open failure.
            return (FileOutputStream) resolver.openOutputStream(fileUri);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return null;
        }
    }

    /*
     ****************************************************************
     ******************** Deletion **********************************
     ****************************************************************
     */

    private static boolean deleteFile(File file) {
        if (!file.exists()) {
            // A missing file counts as deleted.
            return true;
        }

        if (isExternalStorageFile(file)) {
            Uri uri = mMediaStoreManager.getMediaStoreUri(file.getName(),
                    mFilePathManager.getMediaStoreRelativePath(file),
                    FileUtil.getMediaType(file.getName()));
            // Success means at least one media store row was removed; when no row is removed, the
            // file counts as not deleted.
            return mMediaStoreManager.deleteMediaStoreFile(uri, null, null) > 0 ? true : false;
        }

        return file.delete();
    }

    /**
     * Deletes a file.
     * @param fileName A complete file name including extension.
     * @param contentType A content type associated with the deleted file.
     *                 See {@link FileStorageManager.ContentType}
     * @param storageType A storage type associated with the deleted file. The value has to be one of the
     * {@link FileStorageManager.StorageType}
     * @return A true, if the operation was successful or the file was not found, or a false otherwise.
     */
    public static boolean delete(String fileName,
                                 int contentType,
                                 int storageType) {
        File file = getFile(fileName,
                contentType,
                storageType);
        if (file != null) {
            return delete(file);
        } else {
            // A file that isn't found counts as deleted.
            return true;
        }
    }

    /**
     * Deletes a file or folder. For a folder, its files are deleted first; folders in the external
     * storage have their files deleted through the media store.
     * @param file A File to be deleted.
     * @return true upon successful operation, or a false otherwise.
     */
    public static boolean delete(File file) {
        // A null or missing file counts as deleted and gives true.
        if (file == null) {
            return true;
        }

        if (!file.exists()) {
            return true;
        }

        if (file.isDirectory()) {
            if (isExternalStorageFile(file)
                  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FilePathManager.ExternalDirectory externalDirectory = mFilePathManager.getBaseExternalDirectory(file);
                if (externalDirectory == null) {
                    return false;
                }

                // RELATIVE_PATH is a media store column only from Android Q, hence the version
                // check above; on older versions external folders fall through to plain file
                // deletion. The selection is an exact match, so files in nested subfolders of this
                // folder are not selected.
                String selection = String.format("%s=?", MediaStore.Images.ImageColumns.RELATIVE_PATH);
                String[] selectionArgs = {mFilePathManager.getMediaStoreRelativePath(file)};
                // Downloads has its own collection; every other shared directory is queried in the
                // collection of its media type.
                Uri mediaStoreUri = externalDirectory.getName().equals(Environment.DIRECTORY_DOWNLOADS) ?
                        mMediaStoreManager.getExternalStorageDownloadsUri()
                        : mMediaStoreManager.getExternalStorageUri(externalDirectory.getMediaType());

                // The number of removed rows is ignored; success is decided by deleting the folder
                // itself below, which fails while anything is left in it.
                mMediaStoreManager.deleteMediaStoreFile(mediaStoreUri, selection, selectionArgs);

            } else {
                // Only direct children are removed; a non-empty subfolder fails to delete, which
                // keeps this folder and makes the call return false.
                File[] files = file.listFiles();
                if (files != null) {
                    for (File folderFile : files) {
                        folderFile.delete();
                    }
                }
            }

            return file.delete();
        }

        return deleteFile(file);
    }

    /*
     ****************************************************************
     ******************** Helper functions **************************
     ****************************************************************
     */

    private static boolean isExternalStorageFile(File file) {
        MediaType mediaType = FileUtil.getMediaType(file.getName());
        FilePathManager.ExternalDirectory externalDirectory = mFilePathManager.getBaseExternalDirectory(file);

        if (externalDirectory == null) {
            return false;
        }

        // Nonexistent paths and folders are only checked against the external storage folder,
        // existing files must also be known to the media store.
        if (!file.exists() || file.isDirectory()) {
            // Paths are matched by substring, so any path containing the external directory's path
            // counts, wherever it occurs in it.
            return file.getPath().contains(externalDirectory.getExternalPath());
        }
        else {
            // An existing file with no media store entry is treated as a plain file and handled
            // through java.io instead.
            return file.getPath().contains(externalDirectory.getExternalPath())
                    && mMediaStoreManager.getMediaStoreUri(file.getName(),
                    mFilePathManager.getMediaStoreRelativePath(file),
                    mediaType) != null;
        }
    }

    private static boolean isPrivateStorageFile(File file) {
        return file.getPath().contains(mFilePathManager.getPrivateDataDirectory());
    }

    /*
     ****************************************************************
     ******************** Scoped storage support ********************
     ****************************************************************
     */

    public static String getExpandableRecordingPath(boolean createExpandableRecording) {
        return mFilePathManager.getExpandableRecordingPath(createExpandableRecording);
    }

    /**
     * Observes the WorkInfo of a migration job and maps it to progress and completion callbacks.
     * The lifecycle owner is kept for whoever registers the observer.
     */
    public abstract static class MigrationListener implements Observer<WorkInfo> {

        private LifecycleOwner mLifecycleOwner;

        public MigrationListener(@NonNull LifecycleOwner lifecycleOwner) {
            mLifecycleOwner = lifecycleOwner;
        }

        public LifecycleOwner getLifecycleOwner() {
            return mLifecycleOwner;
        }

        @Override
        public void onChanged(WorkInfo workInfo) {
            if (workInfo == null) {
                return;
            }

            // Progress is read from the "progress" key and is 0 when the worker hasn't set it. It
            // is reported on every update, including the final one before onComplete.
            onProgress(workInfo.getProgress().getInt("progress", 0));
            if (workInfo.getState().isFinished()) {
                // Finished covers SUCCEEDED, FAILED and CANCELLED; only FAILED reports false, so
                // cancelled work reports success.
                onComplete(!workInfo.getState().equals(WorkInfo.State.FAILED));
            }
        }

        public abstract void onProgress(int progress);
        public abstract void onComplete(boolean successful);
    }
}
