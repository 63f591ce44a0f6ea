// Stand-in for CameraX's androidx.camera.core.VideoCapture: the video use case. As the host has no camera device to
// record with, startRecording reports an error to its callback; its settings change nothing.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.Executor;

public final class VideoCapture extends UseCase {
    private static final int ERROR_NO_CAMERA_DEVICE = 5;

    private VideoCapture() {
    }

    public void startRecording(@NonNull OutputFileOptions outputFileOptions, @NonNull Executor executor,
                               @NonNull OnVideoSavedCallback callback) {
        executor.execute(() -> callback.onError(ERROR_NO_CAMERA_DEVICE, "No camera device to record with", null));
    }

    /** Stops the recording in progress: there is none, as none can start. */
    public void stopRecording() {
    }

    public static final class Metadata {
    }

    public static final class OutputFileOptions {
        private OutputFileOptions() {
        }

        public static final class Builder {
            public Builder(@NonNull File file) { }
            @NonNull public Builder setMetadata(@NonNull Metadata metadata) { return this; }
            @NonNull public OutputFileOptions build() { return new OutputFileOptions(); }
        }
    }

    public static final class OutputFileResults {
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(@NonNull OutputFileResults outputFileResults);

        void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause);
    }

    public static final class Builder {
        @NonNull public Builder setTargetRotation(int rotation) { return this; }
        @NonNull public VideoCapture build() { return new VideoCapture(); }
    }
}
