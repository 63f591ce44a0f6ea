// Stand-in for CameraX's androidx.camera.core.impl.utils.executor.CameraXExecutors: executors CameraX hands out.
package androidx.camera.core.impl.utils.executor;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class CameraXExecutors {
    private CameraXExecutors() {
    }

    /** An executor that runs each task on the main thread. */
    @NonNull
    public static Executor mainThreadExecutor() {
        return command -> new Handler(Looper.getMainLooper()).post(command);
    }
}
