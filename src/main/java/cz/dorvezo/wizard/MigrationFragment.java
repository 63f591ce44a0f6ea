/*
 * Wizard step that lets the user choose a new recording storage location and then migrate
 * recordings from the previous one. onCreateView records the stored location as the legacy source
 * and shows it in red. The popup menu either opens a path dialog or resets to the default; either
 * way the new target is shown in black and the migration controls appear. The migration button
 * asks for confirmation and starts the Intent from initDirectoryPicker. onActivityResult hands the
 * result to onResult, and onDirectorySelected passes the chosen folders to FileStorageManager. Its
 * progress and completion callbacks drive the progress bar and then either advance the wizard or
 * restore the controls.
 */
package cz.dorvezo.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.forms.widget.RecordingStorageWidget;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.softphone.media.SAFHandler;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.List;

/*
 * Wizard fragment for migrating external recordings to new location
 */

public class MigrationFragment extends WizardFragment implements SAFHandler {
    private ViewGroup mMigrationLayout;
    private ViewGroup mMigrationProgressLayout;
    private ViewGroup mPathSelectionLayout;
    private TextView mMigrationButton;
    private TextView mPathTextView;
    private ProgressBar mMigrationProgress;
    private ImageView mSelectLocationIcon;

    /**
     * Storage path read when the view is created, before the user changes anything; it serves as
     * the migration source and is compared against the target.
     */
    private String mLegacyLocation;
    /**
     * Set once the view exists so that shouldBeShown keeps returning true after the pending
     * migration ends, which keeps this step from being skipped by the activity's refresh.
     */
    private boolean mIsShown = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.wizard_migration_fragment, container, false);

        // Read before any selection, because selectLocation and setDefaultLocation overwrite this
        // preference.
        mLegacyLocation = Instance.preferences.recordingStorage.get();

        mPathSelectionLayout = view.findViewById(cz.dorvezo.gui.softphone.R.id.pathSelection_layout);
        mPathTextView = view.findViewById(cz.dorvezo.gui.softphone.R.id.location);
        mMigrationLayout = view.findViewById(cz.dorvezo.gui.softphone.R.id.migration_layout);
        mMigrationButton = view.findViewById(cz.dorvezo.gui.softphone.R.id.migration_button);
        mMigrationProgressLayout = view.findViewById(cz.dorvezo.gui.softphone.R.id.migration_progress_layout);
        mMigrationProgress = view.findViewById(cz.dorvezo.gui.softphone.R.id.migration_progress_bar);
        mSelectLocationIcon = view.findViewById(cz.dorvezo.gui.softphone.R.id.select_location_icon);

        // The icon and the path text open the same menu, always anchored at the icon.
        mSelectLocationIcon.setOnClickListener(v -> showSelectLocationMenu(mSelectLocationIcon));
        mPathTextView.setOnClickListener(v -> showSelectLocationMenu(mSelectLocationIcon));
        // The target is the displayed text read at click time, so it reflects the most recent
        // selection.
        mMigrationButton.setOnClickListener(v -> showMigrationDialog(mLegacyLocation, mPathTextView.getText().toString()));
        // Stays hidden until a new location is chosen from the menu.
        mMigrationLayout.setVisibility(View.GONE);

        // isNewLocation false marks the legacy path in red.
        setLocationPath(mLegacyLocation, false);

        mIsShown = true;
        return view;
    }

    /**
     * Black text marks a newly chosen location and red marks the legacy one.
     */
    private void setLocationPath(String path, boolean isNewLocation) {
        mPathTextView.setText(path);
        mPathTextView.setTextColor(isNewLocation ?
                getResources().getColor(cz.dorvezo.gui.softphone.R.color.text_color_black) :
                getResources().getColor(cz.dorvezo.gui.softphone.R.color.text_color_red));
    }

    private void showSelectLocationMenu(View anchor) {

        PopupMenu menu = new PopupMenu(getContext(), anchor);
        // Item ids 0 and 1 must match the switch cases in the click listener below.
        menu.getMenu().add(Menu.NONE, 0, Menu.NONE, cz.dorvezo.gui.softphone.R.string.select);
        menu.getMenu().add(Menu.NONE, 1, 1, cz.dorvezo.gui.softphone.R.string.set_default);

        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0:
                    selectLocation();
                    return true;
                case 1:
                    setDefaultLocation();
                    return true;
            }
            // Returning false for any other id leaves the click unhandled.
            return false;
        });

        menu.show();
    }

    private void selectLocation() {

        // The helper may return null, in which case no dialog is shown and nothing changes.
        AlertDialog dialog = RecordingStorageWidget.createPathSelectionDialog(getContext(),
                new RecordingStorageWidget.DialogInterface() {
            @Override
            public void onSelected(String path) {
                setLocationPath(path, true);
                // The preference is updated as soon as a path is picked, before any migration
                // runs; mLegacyLocation still holds the old path.
                Instance.preferences.recordingStorage.set(path);

                mMigrationLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() { }

            @Override
            public void onError() { }
        });

        if (dialog != null) {
            dialog.show();
        }
    }

    private void setDefaultLocation() {

        // Resetting and then reading back yields the default path; the shown label is chosen by
        // whether that path contains "external".
        Instance.preferences.recordingStorage.reset();
        String defLocation = Instance.preferences.recordingStorage.get();
        String name = defLocation.contains("external") ?
                AndroidUtil.getString(cz.dorvezo.gui.softphone.R.string.external) :
                AndroidUtil.getString(cz.dorvezo.gui.softphone.R.string.internal);

        setLocationPath(name, true);

        mMigrationLayout.setVisibility(View.VISIBLE);
    }

    private void submitRecordingsMigration(List<DocumentFile> selectedDirectories) {

        // Hides the button and disables location selection so the target cannot change while files
        // are being migrated; the failure branch below undoes each of these steps.
        mMigrationButton.setVisibility(View.GONE);
        mMigrationProgressLayout.setVisibility(View.VISIBLE);
        mPathSelectionLayout.setAlpha(0.5f);
        mPathTextView.setClickable(false);
        mSelectLocationIcon.setClickable(false);

        FileStorageManager.migrateExternalRecordings(selectedDirectories, new FileStorageManager.MigrationListener(this) {

            @Override
            public void onProgress(int progress) {
                mMigrationProgress.setProgress(progress);
            }

            @Override
            public void onComplete(boolean success) {

                if (success) {
                    // On success the activity advances, but only if this fragment is still the
                    // current step.
                    getListener().onFragmentFlowFinished(MigrationFragment.this);

                } else {
                    mMigrationButton.setVisibility(View.VISIBLE);
                    mMigrationProgressLayout.setVisibility(View.GONE);
                    mPathSelectionLayout.setAlpha(1.0f);
                    mPathTextView.setClickable(true);
                    mSelectLocationIcon.setClickable(true);

                    // The controls are re-enabled above so the user can pick again or retry.
                    AndroidUtil.toast(true, cz.dorvezo.gui.softphone.R.string.wizard_migration_description_error);
                }
            }
        });
    }

    private void showMigrationDialog(String from, String to) {

        // When source and target match, no dialog appears and nothing is migrated.
        if (from.equals(to))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(null);

        builder.setMessage(AndroidUtil.getString(R.string.wizard_migration_request, to));
        builder.setNegativeButton(AndroidUtil.getString(cz.dorvezo.gui.softphone.R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(AndroidUtil.getString(R.string.wizard_migration_select_source_folder), (dialog, which) -> {
            Intent directoryPickerIntent = initDirectoryPicker(from);
            // Request code 42 is not checked here; onActivityResult forwards every result to
            // onResult.
            startActivityForResult(directoryPickerIntent, 42);
        });

        AlertDialog dialog = builder.create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    @Override
    public void onDirectorySelected(List<DocumentFile> directories) {
        submitRecordingsMigration(directories);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Delegates to the SAFHandler result handling, which leads to onDirectorySelected.
        onResult(requestCode, resultCode, data);
    }

    @Override
    public boolean shouldBeShown() {
        // True while a migration is pending, or once this view has been created.
        return FileStorageManager.isUserPendingMigration() || mIsShown;
    }

    @Override
    public boolean onAgree() {
        // Next advances only after FileStorageManager no longer reports a pending migration, so
        // the user cannot skip past it.
        return !FileStorageManager.isUserPendingMigration();
    }

    @Override
    @NonNull
    public String getHiveID() {
        // Identifier the activity saves and restores to return to this step after recreation.
        return "migration";
    }
}
