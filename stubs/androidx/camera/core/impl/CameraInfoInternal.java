// Stand-in for CameraX's androidx.camera.core.impl.CameraInfoInternal: camera info with the camera's id.
package androidx.camera.core.impl;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraInfo;

public interface CameraInfoInternal extends CameraInfo {
    @NonNull
    String getCameraId();
}
