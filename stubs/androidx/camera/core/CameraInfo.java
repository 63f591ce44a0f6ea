// Stand-in for CameraX's androidx.camera.core.CameraInfo: what is known of a camera.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

public interface CameraInfo {
    boolean hasFlashUnit();

    /** The torch state: 0 when off, 1 when on. */
    @NonNull
    LiveData<Integer> getTorchState();
}
