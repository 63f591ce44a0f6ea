// Stand-in for CameraX's androidx.camera.core.ImageCaptureException: why a picture was not taken.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ImageCaptureException extends Exception {
    /**
     * CameraX's constructor takes an error code first; this one has none.
     */
    public ImageCaptureException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
