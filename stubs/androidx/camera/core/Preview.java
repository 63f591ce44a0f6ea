// Stand-in for CameraX's androidx.camera.core.Preview: the preview use case. It keeps what it is given; with no
// camera device on the host no surface is ever requested from its surface provider.
package androidx.camera.core;

import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Preview extends UseCase {
    private final String mTargetName;
    private final Size mTargetResolution;
    private final int mTargetRotation;
    @Nullable
    private SurfaceProvider mSurfaceProvider;

    private Preview(Builder builder) {
        mTargetName = builder.mTargetName;
        mTargetResolution = builder.mTargetResolution;
        mTargetRotation = builder.mTargetRotation;
    }

    public void setSurfaceProvider(@Nullable SurfaceProvider surfaceProvider) {
        mSurfaceProvider = surfaceProvider;
    }

    /** Where the preview frames would be drawn (a PreviewView's). */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        private String mTargetName;
        private Size mTargetResolution;
        private int mTargetRotation;

        @NonNull public Builder setTargetName(@NonNull String targetName) { mTargetName = targetName; return this; }
        @NonNull public Builder setTargetResolution(@NonNull Size resolution) { mTargetResolution = resolution; return this; }
        @NonNull public Builder setTargetRotation(int rotation) { mTargetRotation = rotation; return this; }
        @NonNull public Preview build() { return new Preview(this); }
    }
}
