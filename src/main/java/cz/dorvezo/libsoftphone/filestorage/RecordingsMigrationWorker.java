/*
 * WorkManager job that moves app recordings into new storage and reports progress as a percentage
 * and, when allowed, through an ongoing foreground notification. The input data picks the branch:
 * storage type 2 scans a folder given as a source path, and type 0 walks the pending document list
 * taken from FilesMigration. A candidate must be an audio file whose name matches one of two
 * recording patterns. It is skipped if already present at the target, otherwise saved, and the
 * source is deleted only after the copy can be found again. For call recordings, the matching call
 * history event is updated afterwards through AndroidUtil.handler.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.libsoftphone.internal.SDKForegroundService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordingsMigrationWorker extends Worker {
    private static final Log LOG = new Log(RecordingsMigrationWorker.class);
    /**
     * Voice recordings: "rec_", eight digits, an underscore, six digits, then ".ogg".
     * String.matches requires the whole name to fit this pattern.
     */
    private static final String VOICE_RECORDING_NAME_FORMAT = "rec_\\d{8}_\\d{6}\\.ogg";
    /**
     * Call recordings: "rec_", three four-digit groups joined by underscores, "@", two six-digit
     * groups, then ".wav". updateRecordingAttribute relies on this shape when it splits the name.
     */
    private static final String CALL_RECORDING_NAME_FORMAT = "rec_\\d{4}_\\d{4}_\\d{4}@\\d{6}_\\d{6}\\.wav";
    /**
     * The channel id reuses the logger tag, so every worker instance creates and posts to the same
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = LOG.tag;
    private static final int NOTIFICATION_ID = 110000;

    private NotificationManager mNotificationManager;

    /**
     * Set to true on the first notification update and never reset, so every later progress update
     * keeps refreshing the foreground notification.
     */
    private boolean mIsInitForeground;

    public static final String TARGET_BASE_PATH = "target_base_path";
    public static final String SOURCE_BASE_PATH = "source_base_path";
    public static final String STORAGE_TYPE = "storage_type";
    public static final String PROGRESS = "progress";

    public RecordingsMigrationWorker(@NonNull Context context,
                                     @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // Reports 0 % before any work starts, as 0 of 1 items done.
        postProgress(1, 0);
    }

    @NonNull
    private ForegroundInfo createForegroundInfo(int totalSize, int progress, String progressText) {
        Context context = getApplicationContext();

        final String title = AndroidUtil.getString(R.string.migration_recordings_title);
        final Notification notification =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(title)
                        .setTicker(title)
                        .setContentText(progressText)
                        .setSmallIcon(R.drawable.ic_migration_black)
                        .setOngoing(true)
                        .setProgress(totalSize, progress, false)
                        .build();

        return new ForegroundInfo(NOTIFICATION_ID, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel() {
        // Low importance, with lights, vibration, sound and badge all off, keeps the progress
        // notification silent.
        int notificationImportance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                AndroidUtil.getString(R.string.notification_channel_migration),
                notificationImportance);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        notificationChannel.setShowBadge(false);

        mNotificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public @NonNull Result doWork() {
        return migrateRecordings();
    }

    private Result migrateRecordings() {
        // -1 marks a missing key. That value, or any value other than 0 or 2, ends the job as
        // failed without touching any file.
        int storageType = getInputData().getInt(STORAGE_TYPE, -1);
        if (storageType == -1) {
            return Result.failure();
        }

        switch (storageType) {
            case 2:
                return migrateInternalRecordings();

            case 0:
                return  migrateExternalRecordings();

            default:
                return Result.failure();
        }
    }

    private Result migrateInternalRecordings() {
        final String sourcePath = getInputData().getString(SOURCE_BASE_PATH);
        if (sourcePath == null) {
            return Result.failure();
        }

        final File sourceFolder = new File(sourcePath);
        // A missing folder, or one that cannot be listed, is not an error: the job still reports
        // 100 % and succeeds.
        if (sourceFolder.exists()) {
            final File[] files = sourceFolder.listFiles();
            if (files != null) {
                final int progressSize = files.length;
                int progress = 0;

                // Every listed entry advances progress, including skipped non-recordings and files
                // already present, so the final count equals files.length. Only successful and
                // failed saves post an update.
                for (File file : files) {
                    boolean isRecording = isAppRecordingFile(file, false) || isAppRecordingFile(file, true);
                    if (!isRecording) {
                        progress = progress + 1;
                        continue;
                    }

                    final String fileName = file.getName();
                    final var uri = FileStorageManager.getFile(fileName, FileStorageManager.RECORDINGS, FileStorageManager.INTERNAL);
                    if (uri != null) { // the file exist in external
                        progress = progress + 1;
                        continue;
                    }

                    final Uri newFilePath = FileStorageManager.save(file, FileStorageManager.RECORDINGS, FileStorageManager.INTERNAL);
                    if (newFilePath == null) {
                        progress = progress + 1;
                        postProgress(progressSize, progress);
                        LOG.error("error of saving file : " + fileName);
                        continue;
                    }

                    // The source is removed only when the copy can be found again under the same
                    // name; otherwise the original stays in place for a later run.
                    if (FileStorageManager.getFile(fileName, FileStorageManager.RECORDINGS, FileStorageManager.INTERNAL) != null) {
                        file.delete();
                    }

                    progress = progress + 1;
                    postProgress(progressSize, progress);
                }
            }
        }

        // 1 of 1 posts exactly 100 %. The notification is cancelled 2000 ms later on
        // AndroidUtil.handler, so the final state stays visible briefly.
        postProgress(1, 1);
        AndroidUtil.handler.postDelayed(() -> mNotificationManager.cancel(NOTIFICATION_ID), 2000);
        return Result.success();

    }

    private Result migrateExternalRecordings() {
        // Copies the pending list into a new ArrayList, so later changes to FilesMigration's
        // collection do not affect the loop. An empty list ends the job as failed.
        final List<DocumentFile> list = new ArrayList<>(FilesMigration.getPendingRecordings());
        if (list.isEmpty()) {
            return Result.failure();
        }

        final String targetPath = getInputData().getString(TARGET_BASE_PATH);
        if (targetPath == null) {
            return Result.failure();
        }

        final int storageType;
        // The target storage type comes from the target path: 2 when it contains the expandable
        // recording path, otherwise 0. Together with category 1, it decides both the lookup
        // location and the save location.
        if (targetPath.contains(FileStorageManager.getExpandableRecordingPath(false))) {
            storageType = 2;
        } else {
            storageType = 0;
        }

        final int progressSize = list.size();
        int progress = 0;

        for (DocumentFile file : list) {
            boolean isRecording = isAppRecordingFile(file, false) || isAppRecordingFile(file, true);
            if (!isRecording) {
                progress = progress + 1;
                continue;
            }

            final String fileName = file.getName();
            final var uri = FileStorageManager.getFile(fileName, 1, storageType);
            if (uri != null) { // the file exist in external
                progress = progress + 1;
                continue;
            }

            // The file is saved from its document URI under its original name, so the getFile
            // lookup by that name below can find it.
            final Uri newFileUri = FileStorageManager.save(file.getUri(), fileName, 1, storageType);
            if (newFileUri == null) {
                progress = progress + 1;
                LOG.error("error of saving file : " + fileName);
                continue;
            }

            //* * call recording(wave) * *//
            if (isAppRecordingFile(file, true)) {
                // Only files matching the call pattern reach this update. oldNamePath is
                // targetPath joined with the file name, and it is the value written into the
                // event. The update is posted, so it runs after this loop moves on, and its
                // outcome is only logged.
                final String oldNamePath = FilePathManager.constructPath(targetPath, fileName);
                updateRecordingAttribute(oldNamePath, fileName, success -> {
                    if (!success) {
                        LOG.error("error of updating attribute file : " + fileName);
                    }
                });
            }

            if (FileStorageManager.getFile(fileName, 1, storageType) != null) {
                file.delete();
            }

            progress = progress + 1;
            postProgress(progressSize, progress);
        }

        postProgress(progressSize, progressSize);
        AndroidUtil.handler.postDelayed(() -> mNotificationManager.cancel(NOTIFICATION_ID), 2000);
        return Result.success();
    }

    private void updateRecordingAttribute(final String oldNamePath, final String newFileName, AttributeCallback callback) {
        AndroidUtil.handler.post(() -> {
            String nameWO = FileUtil.getFileNameWithoutExtension(newFileName);
            String withoutRecPrefix = nameWO.replace("rec_", "");

            String[] pieces = withoutRecPrefix.split("[_|@]");
            Date date = null;
            // kk is the hour field counted 1 to 24. The zone text appended after the twelve digits
            // is read by z. A ParseException leaves date null, so the callback receives false.
            final SimpleDateFormat frmt = new SimpleDateFormat("yyMMddkkmmssz", Locale.ENGLISH);
            try {
                date = frmt.parse(pieces[3] + pieces[4] + "GMT 00:00");
            } catch (ParseException ignored) {
            }
            if (date == null) {
                callback.onUpdate(false);
                return;
            }

            // Queries the legacy call-history stream for events with a recording, from the parsed
            // remote user and newer than the parsed time. Paging with order 0 and limit 1 returns
            // at most one event.
            final CallEventQuery cq = new CallEventQuery();
            cq.streamKey = StreamQuery.legacyCallHistoryStreamKey();
            cq.withRecording = true;
            cq.remoteUserPattern = pieces[1];
            cq.newerThan = Timestamp.fromDate(date);
            EventPaging paging = new EventPaging();
            paging.order = 0;
            paging.limit = 1;

            EventFetchResult fetchResult = Instance.Events.fetch(cq, paging);
            if (fetchResult.events.length > 0) {
                CallEvent ev = (CallEvent) fetchResult.events[0];
                String attribute = ev.getAttribute("recording");
                // The event is changed only when its recording attribute ends with the new file
                // name, so an unrelated call from the same user is left untouched.
                if (attribute != null && attribute.endsWith(newFileName)) {
                    ev.updateRecordingFilePath(oldNamePath);
                    callback.onUpdate(true);
                } else {
                    callback.onUpdate(false);
                }
            }
        });
    }

    /**
     * Both overloads apply the same three checks in the same order. This one takes the mime type
     * reported by the document provider; the File overload derives the media type from the name
     * through FileUtil.
     */
    private boolean isAppRecordingFile(DocumentFile file, boolean isWaveFile) {
        if (!file.isFile()) {
            return false;
        }

        final String mimeType = file.getType();
        final MediaType mediaType = MediaType.fromMimeType(mimeType);
        if (mediaType != MediaType.AUDIO) {
            return false;
        }

        final String pattern = isWaveFile ? CALL_RECORDING_NAME_FORMAT : VOICE_RECORDING_NAME_FORMAT;
        if (!file.getName().matches(pattern)) {
            return false;
        }

        return true;
    }

    private boolean isAppRecordingFile(File file, boolean isWaveFile) {
        if (!file.isFile())
            return false;

        final MediaType mediaType = FileUtil.getMediaType(file.getName());
        if (mediaType != MediaType.AUDIO)
            return false;

        final String pattern = isWaveFile ? CALL_RECORDING_NAME_FORMAT : VOICE_RECORDING_NAME_FORMAT;
        if (!file.getName().matches(pattern))
            return false;

        return true;
    }

    private void postProgress(int totalSize, int progress) {
        // Returns early for an empty batch, since the percentage below divides by totalSize.
        if (totalSize == 0) {
            return;
        }

        // The percentage is truncated toward zero: 3 of 8 gives 37.5, stored as 37.
        final Data data = new Data.Builder()
                .putInt(PROGRESS, (int) (((float) progress / totalSize) * 100))
                .build();
        setProgressAsync(data);

        // Foreground status is requested only once it has already been granted, or while an
        // SDKForegroundService is active. After that, mIsInitForeground makes every later call
        // update the notification.
        if (mIsInitForeground || SDKForegroundService.getActiveServices().size() > 0) {
            final int progressValue = (int) (((float) progress / totalSize) * 100);
            final String progressText = progressValue + " %";
            // The notification's progress bar gets the raw counts, progress out of totalSize,
            // while its text shows the truncated percentage.
            final ForegroundInfo foregroundInfo = createForegroundInfo(totalSize, progress, progressText);
            mIsInitForeground = true;
            setForegroundAsync(foregroundInfo);
        }
    }

    /**
     * Receives whether the call-history event was updated. It is invoked on whichever thread runs
     * the update posted to AndroidUtil.handler.
     */
    private interface AttributeCallback {
        void onUpdate(boolean status);
    }
}
