// Stand-in for CameraX's androidx.camera.core.impl.CameraInternal: a camera with its internal info.
package androidx.camera.core.impl;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;

public interface CameraInternal extends Camera {
    @NonNull
    CameraInfoInternal getCameraInfoInternal();
}
