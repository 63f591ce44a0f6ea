/*
 * A select widget for choosing where recordings are stored; one option has the value "custom".
 * Choosing that option opens a dialog that builds a directory under a public external storage
 * folder. On success the path becomes the custom option's value and title and is written to
 * GuiContext.recordingStorage. The "internal" and "external" choices are stored as expandable
 * paths from FileStorageManager, and getItemPositionByValue maps stored paths back to those two
 * options. mPreviousValue lets a failed or canceled custom choice bring back the earlier
 * selection.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordingStorageWidget extends SelectWidget {

	private PreferencesActivity mPreferencesActivity;
	/**
	 * Position of the option whose value is "custom"; it stays 0 if no such option exists.
	 */
	private int mCustomItemIndex;
	private Object mPreviousValue;

	public RecordingStorageWidget(@Nullable Json.Dict msg) {
		super(msg);

		String customPath = GuiContext.instance().recordingStorage.get();

		for (int i = 0; i < mValues.size(); i++) {
			// Each custom option found is handled; removing and adding at the same index keeps
			// every other option at its position.
			if (mValues.get(i).asString().equalsIgnoreCase("custom")) {
				mCustomItemIndex = i;

				// If customPath is already set replace "Custom" item with the current one
				if (!customPath.startsWith("%")) {
					mValues.remove(mCustomItemIndex);
					mValues.add(mCustomItemIndex, new Json(GuiContext.instance().recordingStorage.get()));
					mTitles.remove(mCustomItemIndex);
					mTitles.add(mCustomItemIndex, AndroidUtil.getString(R.string.custom_path, customPath != null ? customPath : ""));
				}
			}
		}
	}

	@Override
	protected View createView(@NonNull Activity activity) {
		mPreferencesActivity = (PreferencesActivity) activity;
		// Saved so that an error or cancel in the path dialog can restore it.
		mPreviousValue = getValue();
		return super.createView(activity);
	}

	@Override
	protected void valueChanged(@NonNull Object newValue) {
		String newString = Types.convertTo(newValue, String.class);
		// Example: "external" is stored as getExpandableRecordingPath(true) and "internal" as
		// getExpandableRecordingPath(false); any other string, such as a custom path, is stored as
		// is.
		if (!"internal".equals(newString) && !"external".equals(newString))
			super.valueChanged(newString);
		else
			super.valueChanged(FileStorageManager.getExpandableRecordingPath("external".equals(newString)));
		// Keeps the argument as given, before the internal/external conversion.
		mPreviousValue = newValue;
	}

	@Override
	protected void onItemSelected(int position) {
		// Picking the custom option does not go through super.onItemSelected; the value changes
		// only from the dialog callbacks.
		if (position == mCustomItemIndex) {
			AlertDialog dialog = createPathSelectionDialog(mPreferencesActivity, new DialogInterface() {
				@Override
				public void onSelected(String customPath) {
					// Custom path lies inside one of the public external storage directories - "Music", "Alarms", "Notifications", "Podcasts", "Ringtones"
					RecordingStorageWidget.this.setCustomPath(customPath);
				}

				@Override
				public void onError() {
					// Reset the selection
					valueChanged(mPreviousValue);
					setSelectedValue();
				}

				@Override
				public void onCancel() {
					// Reset the selection
					valueChanged(mPreviousValue);
					setSelectedValue();
				}
			});
			// Null means a file migration is running, and a warning toast has been shown instead.
			if (dialog != null)
				dialog.show();
		} else {
			// Reset "Custom" item if different item is selected
			mValues.remove(mCustomItemIndex);
			mValues.add(mCustomItemIndex, new Json("custom"));
			mTitles.remove(mCustomItemIndex);
			mTitles.add(mCustomItemIndex, AndroidUtil.getString(R.string.custom));

			super.onItemSelected(position);
		}
	}

	private void setCustomPath(String customPath) {
		// The path is written to GuiContext directly, and also through valueChanged at the end.
		GuiContext.instance().recordingStorage.set(customPath);
		mValues.remove(mCustomItemIndex);
		mValues.add(mCustomItemIndex, new Json(customPath));
		mTitles.remove(mCustomItemIndex);
		mTitles.add(mCustomItemIndex, AndroidUtil.getString(R.string.custom_path, GuiContext.instance().recordingStorage.get()));
		valueChanged(customPath);
	}

	@Override
	protected int getItemPositionByValue(@Nullable Object value) {
		String stringValue = Types.convertTo(value, String.class);
		// "external" is checked first, so a stored path containing both words selects the external
		// option. A value containing neither word is looked up unchanged.
		if (stringValue.contains("external"))
			stringValue = "external";
		else if (stringValue.contains("internal"))
			stringValue = "internal";
		return super.getItemPositionByValue(new Json(stringValue));
	}

	/**
	 * @return createdDialog or null if MigrationInProgress
	 */
	public static AlertDialog createPathSelectionDialog(@NonNull Context context, @NonNull DialogInterface dialogInterface) {
		//check if another task is busy with files
		if (FileStorageManager.isMigrationInProgress()) {
			//Show warning and return
			AndroidUtil.toast(true, R.string.migration_warning);
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Add default options - "Music", "Alarms", "Notifications", "Podcasts", "Ringtones" for the dropdown, next to an edit box for the directory name
		List<String> defaultAvailableOptions = new ArrayList<String>();
		defaultAvailableOptions.add(Environment.DIRECTORY_MUSIC);
		defaultAvailableOptions.add(Environment.DIRECTORY_ALARMS);
		defaultAvailableOptions.add(Environment.DIRECTORY_NOTIFICATIONS);
		defaultAvailableOptions.add(Environment.DIRECTORY_PODCASTS);
		defaultAvailableOptions.add(Environment.DIRECTORY_RINGTONES);

		// Create dialog for choosing custom subdirectory for path
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, defaultAvailableOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final Spinner directorySpinner = new Spinner(context);
		directorySpinner.setAdapter(adapter);

		final EditText directoryInput = new EditText(context);

		directorySpinner.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		directoryInput.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		LinearLayout linearLayout = new LinearLayout(context);
		directoryInput.setTypeface(Application.instance().getDefaultFont());
		// The spinner and edit box share these params: a width of 0 with weight 1 splits the row
		// evenly between them, with 10dp margins on every side.
		LinearLayout.LayoutParams spinnerParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		spinnerParam.weight = 1;
		int padding = Units.dp(10);
		spinnerParam.setMargins(padding, padding, padding, padding);

		directorySpinner.setLayoutParams(spinnerParam);
		directoryInput.setLayoutParams(spinnerParam);
		directoryInput.setMaxLines(1);
		directoryInput.setSingleLine();

		directorySpinner.setSelection(0);
		// The default subdirectory is "<app name>/recordings".
		directoryInput.setText(String.format("%s/%s", AndroidUtil.getApplicationName(), "recordings"));

		linearLayout.addView(directorySpinner);
		linearLayout.addView(directoryInput);
		builder.setView(linearLayout);

		builder.setPositiveButton(R.string.ok, (dialog, which) ->
		{
			final String pathBase = (String) directorySpinner.getSelectedItem();
			final String pathDirectory = directoryInput.getText().toString();

			// Example: choosing Music and typing "App/recordings" gives "<public Music
			// directory>/App/recordings".
			String portableFilePath = String.format("%s/%s", Environment.getExternalStoragePublicDirectory(pathBase), pathDirectory);
			File portableFile = new File(portableFilePath);
			FileStorageManager.mkDirs(portableFile);

			// Success is judged by whether the directory exists afterwards, so an existing
			// directory is accepted too.
			if (portableFile.exists())
			{
				dialogInterface.onSelected(portableFile.getPath());
			}
			else
			{
				// Invalid path
				Toast.makeText(context, R.string.invalid_recording_storage_path, Toast.LENGTH_SHORT).show();
				dialogInterface.onError();
			}
		});
		builder.setNegativeButton(R.string.cancel, (dialog, which) ->
		{
			// Cancel
			dialog.cancel();
			// Closing the dialog with back or a tap outside does not run this listener, so
			// onCancel is called only from this button.
			dialogInterface.onCancel();
		});

		builder.setTitle(R.string.enter_path);

		AlertDialog createdDialog = builder.create();
		ViewUtil.setDialogShowListener(createdDialog);
		return createdDialog;
	}

	/**
	 * Results of the path dialog: onSelected gets the path of the created directory, onError
	 * follows a failed creation, and onCancel follows the cancel button.
	 */
	public interface DialogInterface {
		void onSelected(String path);

		void onError();

		void onCancel();
	}
}
