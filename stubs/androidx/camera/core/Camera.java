// Stand-in for CameraX's androidx.camera.core.Camera: a camera that use cases were bound to.
package androidx.camera.core;

import androidx.annotation.NonNull;

public interface Camera {
    @NonNull
    CameraControl getCameraControl();

    @NonNull
    CameraInfo getCameraInfo();
}
