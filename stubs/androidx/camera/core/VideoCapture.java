// Stand-in for CameraX's androidx.camera.core.VideoCapture: the video use case. It keeps its settings; as the host
// has no camera device to record with, startRecording reports an error to its callback.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.Executor;

public final class VideoCapture extends UseCase {
    private static final int ERROR_NO_CAMERA_DEVICE = 5;

    private final int mTargetRotation;

    private VideoCapture(Builder builder) {
        mTargetRotation = builder.mTargetRotation;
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
        private final File mFile;
        private final Metadata mMetadata;

        private OutputFileOptions(File file, Metadata metadata) {
            mFile = file;
            mMetadata = metadata;
        }

        public static final class Builder {
            private final File mFile;
            private Metadata mMetadata = new Metadata();

            public Builder(@NonNull File file) { mFile = file; }
            @NonNull public Builder setMetadata(@NonNull Metadata metadata) { mMetadata = metadata; return this; }
            @NonNull public OutputFileOptions build() { return new OutputFileOptions(mFile, mMetadata); }
        }
    }

    public static final class OutputFileResults {
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(@NonNull OutputFileResults outputFileResults);

        void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause);
    }

    public static final class Builder {
        private int mTargetRotation;

        @NonNull public Builder setTargetRotation(int rotation) { mTargetRotation = rotation; return this; }
        @NonNull public VideoCapture build() { return new VideoCapture(this); }
    }
}
