package cz.dorvezo.softphone.media;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.app.SoftphoneActivity;

import java.util.Set;

/**
 * An activity that picks files through the system's Storage Access Framework picker and hears the picked ones
 * through {@link SAFHandler}'s callbacks.
 */
public class SAFActivity extends SoftphoneActivity implements SAFHandler {
	private static final Log LOG = new Log(SAFActivity.class);

	/**
	 * Opens the system file picker.
	 *
	 * @param filesFilter the kinds of files offered, null for all
	 * @param singleSelection whether only one file may be picked
	 * @param ignoreRemoteFiles on Android N and newer, also offer files that can't be opened as a stream
	 */
	public void openFilePicker(@Nullable Set<MediaType> filesFilter, boolean singleSelection, boolean ignoreRemoteFiles) {
		try {
			// Throws when no activity handles the picker intent. The user is then told, and
			// onDismiss ends the flow as if the picker had been closed.
			startActivityForResult(initFilePicker(filesFilter, singleSelection, ignoreRemoteFiles), GET_FILES_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			LOG.error("No file picker: %s", e);
			AndroidUtil.toast(false, R.string.lbl_not_valid_file);
			onDismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests go only to the superclass. Only the picker's result reaches
		// onResult.
		if (requestCode == GET_FILES_REQUEST_CODE) onResult(requestCode, resultCode, data);
	}
}
