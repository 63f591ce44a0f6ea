// Stand-in for CameraX's androidx.camera.core.CameraSelector: picks a camera by the way its lens faces. The lens
// facing values are the framework's (CameraMetadata), as the cameras are looked up in the CameraManager.
package androidx.camera.core;

import android.hardware.camera2.CameraMetadata;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = CameraMetadata.LENS_FACING_FRONT;
    public static final int LENS_FACING_BACK = CameraMetadata.LENS_FACING_BACK;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LENS_FACING_FRONT, LENS_FACING_BACK})
    public @interface LensFacing {
    }

    @Nullable
    private final Integer mLensFacing;

    private CameraSelector(@Nullable Integer lensFacing) {
        mLensFacing = lensFacing;
    }

    /** The lens facing this selector requires, or null for any camera (read by the CameraX stand-in). */
    @Nullable
    public Integer getLensFacing() {
        return mLensFacing;
    }

    public static final class Builder {
        @Nullable
        private Integer mLensFacing;

        @NonNull
        public Builder requireLensFacing(@LensFacing int lensFacing) {
            mLensFacing = lensFacing;
            return this;
        }

        @NonNull
        public CameraSelector build() {
            return new CameraSelector(mLensFacing);
        }
    }
}
