// Stand-in for CameraX's androidx.camera.core.ImageCapture: the still-image use case. It keeps its flash mode; a
// picture taken while it is bound is the scene before the lens (CameraX.setScene) saved as JPEG to the output file;
// with no scene (nothing to take a picture of) or unbound, takePicture reports an error to its callback. Its other
// settings (crop, rotation, mirroring) change nothing here.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Rational;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FLASH_MODE_AUTO, FLASH_MODE_ON, FLASH_MODE_OFF})
    public @interface FlashMode {
    }

    @FlashMode
    private int mFlashMode;

    private ImageCapture(@FlashMode int flashMode) {
        mFlashMode = flashMode;
    }

    /**
     * Ignores the ratio in this stub, while CameraX crops the saved picture to it.
     */
    public void setCropAspectRatio(@NonNull Rational aspectRatio) {
    }

    public void setFlashMode(@FlashMode int flashMode) {
        mFlashMode = flashMode;
    }

    @FlashMode
    public int getFlashMode() {
        return mFlashMode;
    }

    public void takePicture(@NonNull OutputFileOptions outputFileOptions, @NonNull Executor executor,
                            @NonNull OnImageSavedCallback callback) {
        Bitmap scene = CameraX.getScene();
        if (!isAttached() || scene == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException("No camera device to take a picture with", null)));
            return;
        }
        try (FileOutputStream out = new FileOutputStream(outputFileOptions.mFile)) {
            scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Cannot save the picture", e)));
            return;
        }
        executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
    }

    public static final class Metadata {
        /**
         * Empty in this stub, so a saved picture is never mirrored, while CameraX flips it
         * horizontally when this is set.
         */
        public void setReversedHorizontal(boolean reversedHorizontal) {
        }
    }

    public static final class OutputFileOptions {
        private final File mFile;

        private OutputFileOptions(File file) {
            mFile = file;
        }

        public static final class Builder {
            private final File mFile;

            public Builder(@NonNull File file) { mFile = file; }
            @NonNull public Builder setMetadata(@NonNull Metadata metadata) { return this; }
            @NonNull public OutputFileOptions build() { return new OutputFileOptions(mFile); }
        }
    }

    public static final class OutputFileResults {
    }

    public interface OnImageSavedCallback {
        void onImageSaved(@NonNull OutputFileResults outputFileResults);

        void onError(@NonNull ImageCaptureException exception);
    }

    public static final class Builder {
        @FlashMode private int mFlashMode = FLASH_MODE_OFF;

        @NonNull public Builder setTargetName(@NonNull String targetName) { return this; }
        @NonNull public Builder setCaptureMode(int captureMode) { return this; }
        @NonNull public Builder setFlashMode(@FlashMode int flashMode) { mFlashMode = flashMode; return this; }
        /**
         * Drops the rotation in this stub, while CameraX uses it for the orientation recorded with
         * the saved picture.
         */
        @NonNull public Builder setTargetRotation(int rotation) { return this; }
        @NonNull public ImageCapture build() { return new ImageCapture(mFlashMode); }
    }
}
