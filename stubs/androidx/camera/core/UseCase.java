// Stand-in for CameraX's androidx.camera.core.UseCase (the served registry has no CameraX): the common type of the
// use cases the app binds to a camera. ProcessCameraProvider tells a use case when it is bound to a camera and when
// it is unbound (the real one has restricted onAttach/onDetach hooks for that).
package androidx.camera.core;

public abstract class UseCase {
    private boolean mAttached;

    UseCase() {
    }

    /** Called when the use case is bound to a camera. */
    public void onAttach() {
        mAttached = true;
    }

    /** Called when the use case is unbound. */
    public void onDetach() {
        mAttached = false;
    }

    boolean isAttached() {
        return mAttached;
    }
}
