/*
 * Schedules recording migration as RecordingsMigrationWorker jobs in WorkManager, one job for the
 * internal legacy directory and one for an external list of DocumentFiles. Both jobs share one
 * unique work name with APPEND_OR_REPLACE, so a new job is appended behind one still queued rather
 * than run beside it. The static pending list carries the external DocumentFiles and is exposed
 * through getPendingRecordings. A single forever-observer on both tags empties that list when the
 * tracked external job finishes, and removes itself once all matching work is finished.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class FilesMigration {
    /**
     * One shared chain name, so internal and external jobs run in sequence.
     */
    private static final String RECORDINGS_MIGRATION_WORK_NAME = "recordings_migration";
    private static final String RECORDINGS_MIGRATION_WORK_INTERNAL = "recordings_migration_internal";
    private static final String RECORDINGS_MIGRATION_WORK_EXTERNAL = "recordings_migration_external";

    /**
     * Computed once when the class loads, from the app files directory, the application name and
     * "recordings". The context must be available before the class is first used.
     */
    private static final String LEGACY_RECORDINGS_PATH =
            FilePathManager.constructPath(
                    AndroidUtil.getContext().getFilesDir().getAbsolutePath(),
                    AndroidUtil.getApplicationName(),
                    "recordings");

    /**
     * A recording path inside any of these public directories counts as needing no user migration
     * in isUserPendingMigration.
     */
    private static final List<String> sAudioDirectories = new ArrayList<>(Arrays.asList(
            Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_ALARMS,
            Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_PODCASTS,
            Environment.DIRECTORY_RINGTONES
    ));

    /**
     * Filled by migrateExternalRecordings. The list is emptied when the external job whose id is
     * stored in mExternalWorkId finishes.
     */
    static volatile List<DocumentFile> sPendingRecordings = new ArrayList<>();

    static synchronized List<DocumentFile> getPendingRecordings() {
        return sPendingRecordings;
    }

    void clearPendingRecordings() {
        sPendingRecordings.clear();
    }

    /**
     * Stops a second observer from being registered. It is cleared again once every tagged job is
     * finished.
     */
    private boolean mIsWorkObserved;
    /**
     * The observer only clears the pending list for this id, so an older external job finishing
     * does not wipe a newer list.
     */
    private volatile UUID mExternalWorkId;
    private WorkQuery mWorkQuery = WorkQuery.Builder
            .fromTags(Arrays.asList(RECORDINGS_MIGRATION_WORK_EXTERNAL,
                    RECORDINGS_MIGRATION_WORK_INTERNAL))
            .build();

    private void initWorkObserver() {
        if (mIsWorkObserved)
            return;

        mIsWorkObserved = true;
        WorkManager manager = WorkManager.getInstance(AndroidUtil.getContext());
        // Pruning drops finished work records before the query is observed.
        manager.pruneWork();
        LiveData<List<WorkInfo>> workInfos = manager.getWorkInfosLiveData(mWorkQuery);

        // observeForever is not tied to a lifecycle, so the removeObserver call below is the only
        // way it is detached.
        workInfos.observeForever(new Observer<List<WorkInfo>>() {
            boolean isAllDone;

            @Override
            public void onChanged(List<WorkInfo> infos) {
                if (infos == null || infos.isEmpty())
                    return;

                // Reset on every callback; a single unfinished job sets it back to false.
                isAllDone = true;

                for (WorkInfo info : infos) {
                    if (info.getState().isFinished()) {
                        /* make sure there are no pending recordings in external recordings */
                        if (info.getTags().contains(RECORDINGS_MIGRATION_WORK_EXTERNAL)
                                && info.getId().equals(mExternalWorkId))
                            clearPendingRecordings();

                    } else {
                        isAllDone = false;
                    }
                }

                if (isAllDone) {
                    workInfos.removeObserver(this);
                    mIsWorkObserved = false;
                }
            }
        });
    }

    void migrateInternalLegacyFiles() {
        File legacyRecordingsDirectory = new File(LEGACY_RECORDINGS_PATH);

        // listFiles returns null for a missing path or a non-directory, so only an existing
        // non-empty directory starts a migration.
        if (legacyRecordingsDirectory.listFiles() != null
                && legacyRecordingsDirectory.listFiles().length > 0) {


            migrateInternalRecordings();
        }
    }

    boolean isMigrationInProgress(@Nullable String tag) {
        WorkManager manager = WorkManager.getInstance(AndroidUtil.getContext());
        List<WorkInfo> workInfos = null;

        try {
            // Blocks until the query result arrives. A failed or interrupted query is treated as
            // no work.
            workInfos = manager.getWorkInfos(mWorkQuery).get();
        } catch (Exception ignored) {
        }

        if (workInfos == null || workInfos.isEmpty())
            return false;

        // Only the first unfinished work is considered
        for (WorkInfo info : workInfos) {
            // With tag null, any unfinished tagged job counts. Otherwise the answer depends on
            // whether that first unfinished job carries the given tag.
            if (!info.getState().isFinished())
                return tag == null || info.getTags().contains(tag);
        }

        return false;
    }

    boolean isUserPendingMigration() {
        String userDefinedRecordingPath = Instance.preferences.recordingStorage.get();

        // Plain substring checks: a stored path containing either expandable recording path, or
        // any public audio directory below, means no migration is pending.
        if (userDefinedRecordingPath.contains(FileStorageManager.getExpandableRecordingPath(true))
                || userDefinedRecordingPath.contains(FileStorageManager.getExpandableRecordingPath(false)))
            return false;

        for (String type : sAudioDirectories) {
            String predefinedTypePath = Environment.getExternalStoragePublicDirectory(type).getPath();

            if (userDefinedRecordingPath.contains(predefinedTypePath))
                return false;
        }

        return true;
    }

    private void migrateInternalRecordings() {
        if (isMigrationInProgress(RECORDINGS_MIGRATION_WORK_INTERNAL))
            return;

        initWorkObserver();

        WorkManager manager = WorkManager.getInstance(AndroidUtil.getContext());

        // Internal job input: a storage type code and the legacy directory as the source base
        // path.
        Data data = new Data.Builder()
                .putInt("storage_type", 2)
                .putString("source_base_path", LEGACY_RECORDINGS_PATH)
                .build();

        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(RecordingsMigrationWorker.class)
                .addTag(RECORDINGS_MIGRATION_WORK_INTERNAL)
                .setInputData(data)
                .build();

        // APPEND_OR_REPLACE appends behind an existing chain, or replaces the chain if it has
        // failed or been cancelled.
        manager.enqueueUniqueWork(RECORDINGS_MIGRATION_WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE, worker);
    }

    void migrateExternalRecordings(@NonNull List<DocumentFile> recordings,
                                   @Nullable FileStorageManager.MigrationListener listener) {
        if (isMigrationInProgress(RECORDINGS_MIGRATION_WORK_EXTERNAL))
            return;

        initWorkObserver();

        // Any previous pending list is replaced by the new recordings.
        clearPendingRecordings();
        sPendingRecordings.addAll(recordings);

        String userDefinedRecordingPath = Instance.preferences.recordingStorage.get();
        WorkManager manager = WorkManager.getInstance(AndroidUtil.getContext());

        // External job input: a storage type code and the user's chosen recording path as the
        // target base path.
        Data data = new Data.Builder()
                .putInt("storage_type", 0)
                .putString("target_base_path", userDefinedRecordingPath)
                .build();

        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(RecordingsMigrationWorker.class)
                .addTag(RECORDINGS_MIGRATION_WORK_EXTERNAL)
                .setInputData(data)
                .build();
        // The id is stored before enqueueing, so the observer can match it even if the job
        // finishes at once.
        mExternalWorkId = worker.getId();

        manager.enqueueUniqueWork(RECORDINGS_MIGRATION_WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE, worker);

        // The listener acts as the Observer for this one request's WorkInfo, bound to the
        // listener's own lifecycle owner.
        if (listener != null)
            manager.getWorkInfoByIdLiveData(worker.getId()).observe(listener.getLifecycleOwner(), listener);
    }

}
