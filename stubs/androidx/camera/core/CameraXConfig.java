// Stand-in for CameraX's androidx.camera.core.CameraXConfig: the configuration the application provides. The
// CameraX stand-in has one implementation (cameras from the framework's CameraManager), so it holds nothing.
package androidx.camera.core;

import androidx.annotation.NonNull;

public final class CameraXConfig {
    /**
     * Public here, whereas CameraX's CameraXConfig is built through a Builder.
     */
    public CameraXConfig() {
    }

    /** Implemented by the Application to give CameraX its configuration. */
    public interface Provider {
        @NonNull
        CameraXConfig getCameraXConfig();
    }
}
