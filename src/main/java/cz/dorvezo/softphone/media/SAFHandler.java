/*
 * Builds Storage Access Framework picker intents and turns the picker's result into callbacks on
 * the implementing class. initFilePicker and initDirectoryPicker only build intents; the
 * implementer starts them and passes the result to onResult. onResult gathers URIs from a multiple
 * selection, a single document or a picked directory's children. It then calls
 * onDirectorySelected, onFilesSelected or onDismiss, and all three hooks do nothing unless
 * overridden.
 */
package cz.dorvezo.softphone.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Contains methods required for using Storage Access Framework
 * (file/directory picking, extracting paths)
 */
public interface SAFHandler {
	/**
	 * Authority and document id prefix of the shared primary storage provider, used to build an
	 * initial directory URI.
	 */
	String SHARED_DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents";
	String SHARED_DOCUMENT_BASE_ID = "primary:";

	/**
	 * Request code for startActivityForResult when selecting file(s)
	 */
	int GET_FILES_REQUEST_CODE = 42;

	/**
	 * Creates SAF file picker's intent
	 * @param filesFilter what filters should be applied to file types
	 * @param singleSelection whether intent returns only one file instead of multiple files
	 * @param ignoreRemoteFiles on Android N and newer, skips restricting the picker to openable files
	 */
	default Intent initFilePicker(@Nullable Set<MediaType> filesFilter, boolean singleSelection, boolean ignoreRemoteFiles) {
		List<String> restrictedTypes = new ArrayList<>();
		if (filesFilter != null) {
			for (MediaType type : filesFilter) {
				switch (type) {
					case VIDEO:
						restrictedTypes.add("video/*");
						break;
					case AUDIO:
						restrictedTypes.add("audio/*");
						break;
					case IMAGE:
						restrictedTypes.add("image/*");
						break;
					case TEXT:
						restrictedTypes.add("text/*");
						break;
					case APPLICATION:
						restrictedTypes.add("application/*");
						break;
				}
			}
		}
		Intent intent = new Intent();
		// The base type matches everything, and EXTRA_MIME_TYPES narrows it only when at least one
		// filter type mapped.
		intent.setType("*/*");
		if (!restrictedTypes.isEmpty()) {
			intent.putExtra(Intent.EXTRA_MIME_TYPES, restrictedTypes.toArray(new String[]{}));
		}
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !singleSelection);
		intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		// Below N the openable category is always added, whatever ignoreRemoteFiles says.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !ignoreRemoteFiles) {
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
		return intent;
	}


	default Intent initDirectoryPicker(@Nullable String initialDirectory) {
		Uri initialDirectoryDocument = null;
		if (!TextUtils.isEmpty(initialDirectory)) {
			// For example, with external root "/storage/emulated/0", the path
			// "/storage/emulated/0/Download" becomes document id "primary:/Download"; replace
			// removes every occurrence of the root, not only a leading one.
			initialDirectoryDocument = DocumentsContract.buildDocumentUri(SHARED_DOCUMENTS_AUTHORITY,
					SHARED_DOCUMENT_BASE_ID +
							initialDirectory.replace(Environment.getExternalStorageDirectory().getPath(), ""));
		}
		Intent intent = new Intent();
		// The initial location is applied only from Android O on; on older versions the picker
		// opens at its own default.
		if (initialDirectoryDocument != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialDirectoryDocument);
		}
		intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
		return intent;
	}

	default void onResult(int requestCode, int resultCode, @Nullable Intent data) {
		// A cancelled result or missing data always ends in onDismiss, whatever the request code.
		if (resultCode != Activity.RESULT_OK || data == null) {
			onDismiss();
			return;
		}
		// An OK result with any other request code triggers no callback.
		if (requestCode == GET_FILES_REQUEST_CODE) {
			List<Uri> files = new ArrayList<>();
			List<DocumentFile> subdirs = new ArrayList<>();
			// ClipData carries a multiple selection, and each item's URI is taken in order.
			if (data.getClipData() != null) {
				for (int i = 0; i < data.getClipData().getItemCount(); ++i) {
					files.add(data.getClipData().getItemAt(i).getUri());
				}
			} else {
				DocumentFile pickedDir = null;
				// From N on, only a tree URI is read as a directory; before N, fromTreeUri is
				// tried, and an IllegalArgumentException means a plain document.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					if (DocumentsContract.isTreeUri(data.getData())) {
						pickedDir = DocumentFile.fromTreeUri(AndroidUtil.getContext(), data.getData());
					}
				} else {
					try {
						pickedDir = DocumentFile.fromTreeUri(AndroidUtil.getContext(), data.getData());
					} catch (IllegalArgumentException ignored) {
					}
				}

				if (pickedDir != null) {
					// listFiles returns direct children only, files and folders alike; each child
					// goes into subdirs, and its URI also goes into files.
					subdirs.addAll(Arrays.asList(pickedDir.listFiles()));
					for (DocumentFile docFile : subdirs) {
						files.add(docFile.getUri());
					}
				} else {
					files.add(data.getData());
				}


			}
			if (!subdirs.isEmpty()) {
				// The directory callback runs before the files callback.
				onDirectorySelected(subdirs);
			}
			if (!files.isEmpty()) {
				// persist read access to the selected files
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					// From Android R on, read access to the selected URIs is persisted before the
					// callback runs.
					FileStorageManager.takePersistableUriPermission(files, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				onFilesSelected(files);
			} else {
				// An empty result, such as a picked directory with no children, shows a toast and
				// is treated as a dismissal.
				AndroidUtil.toast(true, R.string.lbl_not_valid_file);
				onDismiss();
			}
		}
	}

	default void onFilesSelected(List<Uri> uris){

	}

	default void onDirectorySelected(List<DocumentFile> documentFiles){

	}

	default void onDismiss(){

	}
}
