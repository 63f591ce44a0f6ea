// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider: binds use cases to the camera a selector
// picks (from the CameraX stand-in, which lists the framework CameraManager's cameras) and keeps which are bound,
// telling each use case when it is bound and unbound.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private final List<UseCase> mBoundUseCases = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /** Initializes CameraX with the context; the provider is ready at once. */
    @NonNull
    public static ListenableFuture<ProcessCameraProvider> getInstance(@NonNull Context context) {
        CameraX.initialize(context);
        return new Ready<>(new ProcessCameraProvider());
    }

    /**
     * Binds the use cases to the camera the selector picks.
     * @throws IllegalArgumentException when no camera matches the selector.
     */
    @NonNull
    public Camera bindToLifecycle(@NonNull LifecycleOwner lifecycleOwner, @NonNull CameraSelector cameraSelector,
                                  @NonNull UseCase... useCases) {
        Camera camera = CameraX.getCameraWithCameraSelector(cameraSelector);
        // The lifecycle owner is ignored here, so the use cases stay bound in any lifecycle state.
        // CameraX runs them only while the owner is started and unbinds them when it is destroyed.
        for (UseCase useCase : useCases) {
            if (!mBoundUseCases.contains(useCase)) {
                mBoundUseCases.add(useCase);
                useCase.onAttach();
            }
        }
        return camera;
    }

    public void unbind(@NonNull UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (mBoundUseCases.remove(useCase)) useCase.onDetach();
        }
    }

    public void unbindAll() {
        unbind(mBoundUseCases.toArray(new UseCase[0]));
    }

    /** A future that is done from the start. */
    private static final class Ready<V> implements ListenableFuture<V> {
        private final V mValue;

        Ready(V value) { mValue = value; }

        @Override public void addListener(@NonNull Runnable listener, @NonNull Executor executor) { executor.execute(listener); }
        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        @Override public boolean isDone() { return true; }
        @Override public V get() { return mValue; }
        @Override public V get(long timeout, @NonNull TimeUnit unit) { return mValue; }
    }
}
