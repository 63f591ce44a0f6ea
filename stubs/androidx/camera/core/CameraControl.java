// Stand-in for CameraX's androidx.camera.core.CameraControl: the controls of a camera (only the torch is used).
package androidx.camera.core;

public interface CameraControl {
    /** Turns the torch on or off; the new state shows in {@link CameraInfo#getTorchState()}. */
    void enableTorch(boolean torch);
}
