// Stand-in for CameraX's androidx.camera.camera2.Camera2Config: the configuration that finds the cameras through the
// framework's camera2 CameraManager, which is what the CameraX stand-in does.
package androidx.camera.camera2;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraXConfig;

public final class Camera2Config {
    private Camera2Config() {
    }

    @NonNull
    public static CameraXConfig defaultConfig() {
        // This stub returns an empty config; CameraX's carries the camera2 factories.
        return new CameraXConfig();
    }
}
