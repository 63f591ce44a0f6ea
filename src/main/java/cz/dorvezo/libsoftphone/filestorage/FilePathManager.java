package cz.dorvezo.libsoftphone.filestorage;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Integer codes used throughout: fileType 0 media, 1 recording, 2 ringtone, 3 notifications, 4
 * quick dial, 5 backup, 6 preview, 7 logs. pathPrefix 0 is public, 1 app external and 2 internal.
 */
final class FilePathManager {
	private static final String LOGS_FOLDER_NAME = "logs";

	private static final String MEDIA_FOLDER_NAME = "";
	private static final String DOWNLOADS_FOLDER_NAME = "downloads";
	private static final String UPLOADS_FOLDER_NAME = "uploads";
	private static final String RINGTONES_FOLDER_NAME = "ringtones";
	private static final String PREVIEWS_FOLDER_NAME = "previews";
	private static final String DEFAULT_RECORDING_STORAGE_FOLDER_NAME = "recordings";
	private static final String BACKUP_FOLDER_NAME = "backup";
	private static final String QD_FOLDER_NAME = "";
	private static final String NOTIFICATIONS_FOLDER_NAME = "";

	private static final String APP_FILES_FOLDER_NAME = "app_files";

	private static final Log LOG = new Log(FileStorageManager.class);


	/**
	 * These static paths are resolved at class load through AndroidUtil.getContext(), so a context
	 * must exist before this class is first used. getDir with mode 0 creates a private folder if
	 * it is missing.
	 */
	private static final String APP_FOLDER_NAME = AndroidUtil.getApplicationName();

	// This should not be accessible by any content provider
	private static final String PRIVATE_STORAGE_PATH = AndroidUtil
			.getContext()
			.getDir("data", 0)
			.getAbsolutePath();

	private static final String PRIVATE_STORAGE_TEMP_PATH = AndroidUtil
			.getContext()
			.getDir("temp", 0)
			.getAbsolutePath();

	private static final String INTERNAL_STORAGE_PATH = AndroidUtil
			.getContext()
			.getFilesDir()
			.getAbsolutePath();

	private static final String INTERNAL_STORAGE_CACHE_PATH = AndroidUtil
			.getContext()
			.getCacheDir()
			.getAbsolutePath();

	private static final String EXTERNAL_STORAGE_BASE_PATH = Environment
			.getExternalStorageDirectory()
			.getAbsolutePath();

	private final static String INTERNAL_EXPANDABLE_RECORDING_PATH = "%recording(internal)%";
	private final static String EXTERNAL_EXPANDABLE_RECORDING_PATH = "%recording(external)%";

	/**
	 * Map with information about external storage access
	 */
	private static Map<String, ExternalDirectory> mExternalDirs = new HashMap<>();

	static {
		// Keys are Environment directory names. Later lookups depend on these entries, and Music
		// in particular is the recording fallback. Because this is a HashMap, the methods that
		// scan it see the entries in unspecified order.
		mExternalDirs.put(Environment.DIRECTORY_DCIM, new ExternalDirectory(MediaType.IMAGE, Environment.DIRECTORY_DCIM));
		mExternalDirs.put(Environment.DIRECTORY_PICTURES, new ExternalDirectory(MediaType.IMAGE, Environment.DIRECTORY_PICTURES));
		mExternalDirs.put(Environment.DIRECTORY_MOVIES, new ExternalDirectory(MediaType.VIDEO, Environment.DIRECTORY_MOVIES));
		mExternalDirs.put(Environment.DIRECTORY_MUSIC, new ExternalDirectory(MediaType.AUDIO, Environment.DIRECTORY_MUSIC));
		mExternalDirs.put(Environment.DIRECTORY_ALARMS, new ExternalDirectory(MediaType.AUDIO, Environment.DIRECTORY_ALARMS));
		mExternalDirs.put(Environment.DIRECTORY_NOTIFICATIONS, new ExternalDirectory(MediaType.AUDIO, Environment.DIRECTORY_NOTIFICATIONS));
		mExternalDirs.put(Environment.DIRECTORY_PODCASTS, new ExternalDirectory(MediaType.AUDIO, Environment.DIRECTORY_PODCASTS));
		mExternalDirs.put(Environment.DIRECTORY_RINGTONES, new ExternalDirectory(MediaType.AUDIO, Environment.DIRECTORY_RINGTONES));
		mExternalDirs.put(Environment.DIRECTORY_DOCUMENTS, new ExternalDirectory(MediaType.APPLICATION, Environment.DIRECTORY_DOCUMENTS));
		mExternalDirs.put(Environment.DIRECTORY_DOWNLOADS, new ExternalDirectory(MediaType.APPLICATION, Environment.DIRECTORY_DOWNLOADS));
	}

	String getBaseDirectory() {
		return INTERNAL_STORAGE_PATH;
	}

	String getAppFilesDirectory() {
		return constructPath(getBaseDirectory(), APP_FILES_FOLDER_NAME);
	}

	String getUploadsDirectory() {
		return constructPath(getAppFilesDirectory(), UPLOADS_FOLDER_NAME);
	}

	String getDownLoadsDirectory() {
		return constructPath(getAppFilesDirectory(), DOWNLOADS_FOLDER_NAME);
	}

	String getCacheDirectory() {
		return INTERNAL_STORAGE_CACHE_PATH;
	}

	String getPrivateDataDirectory() {
		return PRIVATE_STORAGE_PATH;
	}

	String getPrivateTempDirectory() {
		return PRIVATE_STORAGE_TEMP_PATH;
	}

	String getSharedDirectory(String publicDirType) {
		return constructPath(Environment
				.getExternalStoragePublicDirectory(publicDirType)
				.getAbsolutePath(), APP_FOLDER_NAME);
	}

	/**
	 * Example: with the default preference, getRecordingDirectory(false) gives <files
	 * dir>/recordings. An unusable custom path throws IllegalArgumentException, which selects the
	 * fallback below.
	 */
	String getRecordingDirectory(boolean isExternal) {
		try {
			// Recording file type, public path when external, internal path otherwise
			return getStorageDirectory(1, MediaType.AUDIO, isExternal ? 0 : 2);
		} catch (IllegalArgumentException e) {
			LOG.warning("Was set unsupported file path for recordings, providing default one");
			if (isExternal) {
				return constructPath(
						Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_MUSIC).getPath(),
						APP_FOLDER_NAME,
						DEFAULT_RECORDING_STORAGE_FOLDER_NAME);
			}
			return constructPath(INTERNAL_STORAGE_PATH,
					DEFAULT_RECORDING_STORAGE_FOLDER_NAME);
		}
	}

	/**
	 * Returns storage path for specific file type and media type, if is external file path, respects an app access requirements.
	 *
	 * @param fileType   storage file type code.
	 * @param mediaType  media type of stored media
	 * @param pathPrefix determines if is public, app external or internal file path
	 * @return Expected storage path for specific file type
	 */
	String getStorageDirectory(int fileType, MediaType mediaType, int pathPrefix)
			throws IllegalArgumentException {
		ExternalDirectory externalDir = getBaseExternalDirectory(fileType,
				mediaType);
		// An unknown pathPrefix returns an empty string. Prefixes 0 and 1 return null when the
		// file type has no base directory.
		switch (pathPrefix) {
			case 0: // public
				// Non-existent base folder
				if (externalDir == null) {
					return null;
				}
				return constructPath(externalDir.getExternalPath(),
						getTargetFolder(fileType, pathPrefix));
			case 1: // app external
				// Non-existent base folder
				if (externalDir == null) {
					return null;
				}
				// Example: before Q, a ringtone resolves to <external
				// root>/Android/media/<application id>/Ringtones/ringtones.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (fileType == 3 || fileType == 2)) {
					// Before Q, notifications and ringtones are stored under Android/media
					return constructPath(EXTERNAL_STORAGE_BASE_PATH, "Android", "media", AndroidUtil.getApplicationId(), externalDir.getName(), getTargetFolder(fileType, pathPrefix));
				} else {
					return constructPath(externalDir.getAppExternalPath(), getTargetFolder(fileType, pathPrefix));
				}
			case 2: // internal
				return constructPath(INTERNAL_STORAGE_PATH, getTargetFolder(fileType, pathPrefix));
		}
		return "";
	}

	ExternalDirectory getBaseExternalDirectory(int fileType, String filePath) {
		return getBaseExternalDirectory(fileType,
				FileUtil.getMediaType(filePath));
	}

	/**
	 * Returns base external directory based on specific file type and on media type.
	 *
	 * @param baseFileType storage file type code.
	 * @param mediaType    Media type of stored media
	 * @return Expected base external directory path
	 */
	ExternalDirectory getBaseExternalDirectory(int baseFileType,
											   MediaType mediaType) {
		// Unknown codes return null. Media of any type other than image, video or audio goes to
		// Documents.
		switch (baseFileType) {
			case 0: // media
				if (mediaType == MediaType.IMAGE) {
					return mExternalDirs.get(Environment.DIRECTORY_PICTURES);
				} else if (mediaType == MediaType.VIDEO) {
					return mExternalDirs.get(Environment.DIRECTORY_MOVIES);
				} else if (mediaType == MediaType.AUDIO) {
					return mExternalDirs.get(Environment.DIRECTORY_MUSIC);
				}
				return mExternalDirs.get(Environment.DIRECTORY_DOCUMENTS);
			case 2: // ringtone
				return mExternalDirs.get(Environment.DIRECTORY_RINGTONES);
			case 4: // quick dial
				return mExternalDirs.get(Environment.DIRECTORY_DOWNLOADS);
			case 5: // app backup
			case 7: // app logs
				return mExternalDirs.get(Environment.DIRECTORY_DOCUMENTS);
			case 1: // recording
				return getExternalRecordingsDirectory();
			case 6: // preview
				return mExternalDirs.get(Environment.DIRECTORY_PICTURES);
			case 3: // notifications
				return mExternalDirs.get(Environment.DIRECTORY_NOTIFICATIONS);
		}
		return null;
	}

	/**
	 * Return base external directory for input file. Content of input file's path is determine what base storage was used. In case that the input file have neither external file access nor is not in public folders, the returned value is null.
	 *
	 * @param file File with file path to determine what base directory was used. File should be external file.
	 * @return base external directory used to store input file. Null in case that the file has no access to any base directory.
	 */
	ExternalDirectory getBaseExternalDirectory(File file) {
		final String filePath = file.getPath();
		// Matching uses substring containment and the first hit wins, so a path that matches two
		// directories may resolve to either of them.
		for (ExternalDirectory baseDir : mExternalDirs.values()) {
			if (filePath.contains(baseDir.getExternalPath())
					|| (baseDir.getAppExternalPath() != null
					&& filePath.contains(baseDir.getAppExternalPath()))) {
				return baseDir;
			}
		}
		return null;
	}

	ExternalDirectory getExternalRecordingsDirectory() {
		final String expectedPathPrefKey = getRecordingStoragePrefKey();
		// A preference holding either placeholder means the default location, so Music is used.
		if (expectedPathPrefKey == null || expectedPathPrefKey.contains(INTERNAL_EXPANDABLE_RECORDING_PATH) || expectedPathPrefKey.contains(EXTERNAL_EXPANDABLE_RECORDING_PATH)) {
			// Default external directory
			return mExternalDirs.get(Environment.DIRECTORY_MUSIC);
		} else {
			// A custom path picks the first audio directory whose name appears anywhere in it.
			// With no match, Music is used.
			for (ExternalDirectory externalDir : mExternalDirs.values()) {
				if (externalDir.getMediaType() == MediaType.AUDIO && expectedPathPrefKey.contains(externalDir.getName()))
					return externalDir;
			}
		}
		return mExternalDirs.get(Environment.DIRECTORY_MUSIC);
	}

	private @Nullable
	String getRecordingStoragePrefKey() {
		String expectedPathPrefKey = null;
		// The preference's direct getter is used only on the main looper thread; other threads use
		// the concurrent getter. Both branches give null while preferences are unset.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			expectedPathPrefKey = Instance.preferences != null ? Instance.preferences.recordingStorage.get() : null;
		} else {
			expectedPathPrefKey = Instance.preferences != null ? Instance.preferences.getRecordingStorageConcurrent() : null;
		}
		return expectedPathPrefKey;
	}

	/**
	 * Return target folder based on input file type.
	 *
	 * @param fileType   storage file type code.
	 * @param pathPrefix one of path prefix, to determine if should be included APP folder or not.
	 * @return target folder
	 */
	String getTargetFolder(int fileType, int pathPrefix) {
		String targetFolderName = null;
		// An unknown fileType leaves the name null, and constructPath skips null segments. The
		// result is then just the app folder for public paths and null for the others.
		switch (fileType) {
			case 1: // recording
				// Only for a public prefix with a custom path is the folder taken from that path.
				// It is returned without the app folder prefix and may throw
				// IllegalArgumentException.
				String expectedPathPrefKey = getRecordingStoragePrefKey();
				// developer may define fully qualified path for his recordings, user is able to decide where things go.
				if (pathPrefix == 0 && expectedPathPrefKey != null && !expectedPathPrefKey
						.contains(INTERNAL_EXPANDABLE_RECORDING_PATH)
						&& !expectedPathPrefKey.contains(EXTERNAL_EXPANDABLE_RECORDING_PATH)) {
					// Folder is fully defined custom path like /storage/emulated/0/StorageTest/Recordings, we have to resolve which sub-path we wants for our package
					return getExternalTargetFolder(new File(expectedPathPrefKey));
				} else {
					targetFolderName = DEFAULT_RECORDING_STORAGE_FOLDER_NAME;
				}
				break;
			case 4: // quick dial
				targetFolderName = DOWNLOADS_FOLDER_NAME;
				break;
			case 0: // media
				targetFolderName = MEDIA_FOLDER_NAME;
				break;
			case 7: // app logs
				targetFolderName = LOGS_FOLDER_NAME;
				break;
			case 5: // app backup
				targetFolderName = BACKUP_FOLDER_NAME;
				break;
			case 6: // preview
				targetFolderName = MEDIA_FOLDER_NAME;
				break;
			case 2: // ringtone
				targetFolderName = RINGTONES_FOLDER_NAME;
				break;
			case 3: // notifications
				targetFolderName = NOTIFICATIONS_FOLDER_NAME;
		}
		// Public paths are placed under the APP folder
		return pathPrefix == 0 ? constructPath(APP_FOLDER_NAME,
				targetFolderName) : targetFolderName;
	}

	String getExternalTargetFolder(File file) throws IllegalArgumentException {
		// We are trying to get a target folder for internal file, which is not allowed.
		if (!file.getPath().contains(EXTERNAL_STORAGE_BASE_PATH)) {
			throw new IllegalArgumentException("is not external file");
		}
		// Get basic directory for external file
		ExternalDirectory externalDir = getBaseExternalDirectory(file);
		// External file has to belong into one of defined external directories, otherwise it is not allowed!
		if (externalDir == null) {
			throw new IllegalArgumentException(
					"file path contains not accessible base directory");
		}
		// Example: /storage/emulated/0/Music/App/recs/a.mp3 under Music gives /App/recs/a.mp3.
		// Dropping the file name gives /App/recs/, and trimming gives App/recs. The app-specific
		// path is removed if present, otherwise the public path.
		final String path = file.getAbsolutePath();
		// external file path has to be defined without external directory -> e.g: EXTERNAL_ROOT_DIR/String/Apps/com.example.myapp (EXTERNAL_ROOT_DIR/String -> public folder, Apps/com.example.myapp is target path)
		String targetPath = externalDir.getAppExternalPath() != null
				&& path.contains(externalDir.getAppExternalPath())
				? path.replace(externalDir.getAppExternalPath(), "")
				: path.replace(externalDir.getExternalPath(), "");
		// The name is removed only from a non-directory with an extension, and replace strips
		// every occurrence of that name in the path.
		if (!file.isDirectory() && !TextUtils.isEmpty(
				FileUtil.getFileExtension(file.getName())))
			targetPath = targetPath.replace(file.getName(), "");
		// Clean separators from directory start
		StringBuilder sb = new StringBuilder(targetPath);
		// Only one separator is trimmed at each end.
		if (sb.toString().startsWith(File.separator)) {
			sb.deleteCharAt(0);
		}
		// Clean separators from directory end
		if (sb.toString().endsWith(File.separator)) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	String getMediaStoreRelativePath(File file) {
		// From Q this returns a relative directory such as "Music/App/recs/"; before Q it returns
		// the absolute path. It is null when the file lies outside every known directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ExternalDirectory externalDir = getBaseExternalDirectory(file);
			if (externalDir == null) {
				return null;
			}
			String targetFolder = getExternalTargetFolder(file);
			return constructRelativePath(externalDir.getName(), targetFolder);
		} else {
			return file.getAbsolutePath();
		}
	}

	String getMediaStoreRelativePath(String fileName, int fileType) {
		ExternalDirectory externalDir = getBaseExternalDirectory(fileType,
				fileName);
		if (externalDir == null) {
			return null;
		}
		String targetFolder = getTargetFolder(fileType, 0);
		// Before Q the result is an absolute path that includes the file name; from Q it is a
		// relative directory only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return constructRelativePath(externalDir.getName(), targetFolder);
		} else {
			return constructPath(externalDir.getExternalPath(), targetFolder,
					fileName);
		}
	}

	/**
	 * Joins paths with File.separator insertion
	 *
	 * @param paths paths to add
	 * @return Returns string with added paths and filtered / or \ characters at the end of path.
	 */
	static String constructPath(String... paths) {
		// Example: ("a", "", "b/") builds "a/b/", which becomes "a/b". A trailing empty segment
		// leaves a dangling separator, and that one separator is trimmed here.
		final StringBuilder sb = new StringBuilder();
		appendPathSegments(sb, paths);
		if (sb.toString().endsWith(File.separator)) {
			// remove / or \ separator from the end
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * Joins relative path segments with File.separator suffix.
	 *
	 * @param paths paths to add
	 * @return Returns string with added paths, File.separator is guaranteed to be added at the end of string.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	static String constructRelativePath(String... paths) {
		// Example: ("Music", "App") gives "Music/App/". With ("Music", "") the separator already
		// appended is kept, so none is duplicated.
		final StringBuilder sb = new StringBuilder();
		appendPathSegments(sb, paths);
		if (!sb.toString().endsWith(File.separator)) {
			// add separator at the end of path
			sb.append(File.separator);
		}
		return sb.toString();
	}

	private static void appendPathSegments(@NonNull final StringBuilder sb,
										   String... paths) {
		// Empty and null segments are skipped, but every non-last segment is still followed by a
		// separator even when all later segments are empty.
		for (int i = 0; i < paths.length; i++) {
			if (!TextUtils.isEmpty(paths[i])) {
				sb.append(paths[i]);
				if (i < paths.length - 1) {
					sb.append(File.separator);
				}
			}
		}
	}

	/**
	 * These placeholders are stored in the recording preference and are recognised above as
	 * meaning the default location.
	 */
	String getExpandableRecordingPath(boolean isExternal) {
		return isExternal ? EXTERNAL_EXPANDABLE_RECORDING_PATH : INTERNAL_EXPANDABLE_RECORDING_PATH;
	}

	/**
	 * Holds the public and the app-specific external path for one Environment directory. The
	 * app-specific path may be null, so callers check it.
	 */
	public static class ExternalDirectory {
		private MediaType mMediaType;
		private String mName;
		private String mExternalPath;
		private String mAppExternalPath;

		public ExternalDirectory(MediaType mediaType, String name) {
			mMediaType = mediaType;
			mName = name;
			mExternalPath = Environment.getExternalStoragePublicDirectory(name)
					.getPath();
			File appDataFolder = AndroidUtil.getContext()
					.getExternalFilesDir(name);
			// May be null, then no app external path is set
			if (appDataFolder != null) {
				mAppExternalPath = appDataFolder.getPath();
			}
		}

		public MediaType getMediaType() {
			return mMediaType;
		}

		public String getName() {
			return mName;
		}

		public String getExternalPath() {
			return mExternalPath;
		}

		public String getAppExternalPath() {
			return mAppExternalPath;
		}
	}
}
