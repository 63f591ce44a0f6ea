// Stand-in for CameraX's androidx.camera.core.CameraX (its restricted camera lookup). The cameras are the ones the
// framework's CameraManager lists (none on a host unless a test adds some to Robolectric's CameraManager); each keeps
// the torch state set through its CameraControl. No camera device is opened: what the lenses see is the scene, a
// picture that a run or test puts before them with setScene (the host has nothing else to show); the bound use
// cases take their frames and pictures from it.
package androidx.camera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

public final class CameraX {
    private static Context sContext;
    private static final Map<String, HostCamera> sCameras = new HashMap<>();
    @Nullable private static volatile Bitmap sScene;

    private CameraX() {
    }

    /** Called by the ProcessCameraProvider stand-in: the context whose CameraManager lists the cameras. */
    public static synchronized void initialize(@NonNull Context context) {
        // A new context makes the cached cameras stale, so they are dropped and their torch states
        // start again from off.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext != sContext) {
            sContext = appContext;
            sCameras.clear();
        }
    }

    /** Puts the picture before the cameras' lenses (null: they see nothing). */
    public static void setScene(@Nullable Bitmap scene) {
        sScene = scene;
    }

    /** What the lenses see now, or null. */
    @Nullable
    public static Bitmap getScene() {
        return sScene;
    }

    /**
     * @return the first camera whose lens faces as the selector requires.
     * @throws IllegalArgumentException when there is no such camera.
     * @throws IllegalStateException before CameraX was initialized.
     */
    @NonNull
    public static synchronized CameraInternal getCameraWithCameraSelector(@NonNull CameraSelector cameraSelector) {
        if (sContext == null) throw new IllegalStateException("CameraX is not initialized");
        CameraManager manager = sContext.getSystemService(CameraManager.class);
        if (manager != null) {
            try {
                for (String id : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Integer required = cameraSelector.getLensFacing();
                    // A null requirement takes the first camera listed.
                    if (required == null || required.equals(characteristics.get(CameraCharacteristics.LENS_FACING))) {
                        HostCamera camera = sCameras.get(id);
                        if (camera == null) {
                            camera = new HostCamera(id,
                                    Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)));
                            sCameras.put(id, camera);
                        }
                        return camera;
                    }
                }
            } catch (CameraAccessException exc) {
                throw new IllegalArgumentException("Cameras can't be listed: " + exc.getMessage(), exc);
            }
        }
        throw new IllegalArgumentException("No available camera can be found");
    }

    private static final class HostCamera implements CameraInternal, CameraInfoInternal, CameraControl {
        private final String mId;
        private final boolean mHasFlashUnit;
        private final MutableLiveData<Integer> mTorchState = new MutableLiveData<>(0);

        HostCamera(String id, boolean hasFlashUnit) {
            mId = id;
            mHasFlashUnit = hasFlashUnit;
        }

        @NonNull @Override public CameraControl getCameraControl() { return this; }
        @NonNull @Override public CameraInfo getCameraInfo() { return this; }
        @NonNull @Override public CameraInfoInternal getCameraInfoInternal() { return this; }
        @NonNull @Override public String getCameraId() { return mId; }
        @Override public boolean hasFlashUnit() { return mHasFlashUnit; }
        @NonNull @Override public LiveData<Integer> getTorchState() { return mTorchState; }

        @Override
        public void enableTorch(boolean torch) {
            // Here the call does nothing, while CameraX fails the returned future with an
            // IllegalStateException.
            if (!mHasFlashUnit) return; // a camera without a flash unit has no torch
            if (Looper.myLooper() == Looper.getMainLooper()) mTorchState.setValue(torch ? 1 : 0);
            else mTorchState.postValue(torch ? 1 : 0);
        }
    }
}
