// Stand-in for CameraX's androidx.camera.core.Preview: the preview use case. With no camera device on the host no
// surface is ever requested from its surface provider, so its settings and the provider change nothing.
package androidx.camera.core;

import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Preview extends UseCase {
    private Preview() {
    }

    public void setSurfaceProvider(@Nullable SurfaceProvider surfaceProvider) {
    }

    /** Where the preview frames would be drawn (a PreviewView's). */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        @NonNull public Builder setTargetName(@NonNull String targetName) { return this; }
        @NonNull public Builder setTargetResolution(@NonNull Size resolution) { return this; }
        @NonNull public Builder setTargetRotation(int rotation) { return this; }
        @NonNull public Preview build() { return new Preview(); }
    }
}
