/*
 * Listens for the app's task being swiped away. On each removal it counts the app's remaining
 * tasks through ActivityManager, and it notifies the application only when none are left.
 */
package cz.dorvezo.softphone.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Application;

import java.util.List;

/**
 * Used for listening to task removal.
 */
public class ExitService extends Service {

    public int getTaskCount() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            final List<ActivityManager.AppTask> appTasks = manager.getAppTasks();
            return appTasks != null ? appTasks.size() : 0;
        }
        return 0;
    }

    @Override
    public void onTaskRemoved(@NonNull Intent rootIntent) {
        // The count is also zero when the ActivityManager or its task list is unavailable, so the
        // notification still fires in that case.
        if (getTaskCount() <= 0) Application.instance().onTaskRemoved();
    }

    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        return null;
    }
}
