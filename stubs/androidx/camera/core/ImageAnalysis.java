// Stand-in for CameraX's androidx.camera.core.ImageAnalysis: the image analysis use case. It keeps its analyzer (its
// settings change nothing here: frames are the scene's size, and only the latest is kept). While it is bound and the lenses see a scene (CameraX.setScene), it hands the analyzer a frame of the
// scene about 30 times a second, keeping only the latest: a new frame goes out when the analyzer closed the last.
// The first frame comes a moment after binding, as a camera takes a moment to open.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.util.Size;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private static final long FRAME_INTERVAL_MS = 33;
    private static final long CAMERA_OPEN_MS = 250;

    private volatile Executor mExecutor;
    private volatile Analyzer mAnalyzer;
    private ScheduledExecutorService mCamera;
    private final AtomicBoolean mFrameOut = new AtomicBoolean();

    private ImageAnalysis() {
    }

    public void setAnalyzer(@NonNull Executor executor, @NonNull Analyzer analyzer) {
        mExecutor = executor;
        mAnalyzer = analyzer;
    }

    @Override
    public synchronized void onAttach() {
        super.onAttach();
        if (mCamera != null) return;
        mCamera = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ImageAnalysis");
            thread.setDaemon(true);
            return thread;
        });
        mCamera.scheduleWithFixedDelay(this::nextFrame, CAMERA_OPEN_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void onDetach() {
        super.onDetach();
        if (mCamera != null) mCamera.shutdownNow();
        mCamera = null;
    }

    private void nextFrame() {
        Bitmap scene = CameraX.getScene();
        Analyzer analyzer = mAnalyzer;
        Executor executor = mExecutor;
        if (scene == null || analyzer == null || executor == null || !mFrameOut.compareAndSet(false, true)) return;
        SceneFrame frame = new SceneFrame(scene);
        try {
            executor.execute(() -> analyzer.analyze(frame));
        } catch (RejectedExecutionException e) {
            mFrameOut.set(false); // the analyzer's executor was shut down: no frame went out
        }
    }

    public interface Analyzer {
        void analyze(@NonNull ImageProxy image);
    }

    public static final class Builder {
        @NonNull public Builder setTargetResolution(@NonNull Size resolution) { return this; }
        @NonNull public Builder setBackpressureStrategy(int strategy) { return this; }
        @NonNull public ImageAnalysis build() { return new ImageAnalysis(); }
    }

    /** A YUV_420_888 frame of the scene, upright: its luminance as the Y plane, neutral chroma. */
    private final class SceneFrame implements ImageProxy {
        private final int mWidth;
        private final int mHeight;
        private final PlaneProxy[] mPlanes;

        SceneFrame(Bitmap scene) {
            mWidth = scene.getWidth();
            mHeight = scene.getHeight();
            int[] pixels = new int[mWidth * mHeight];
            scene.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
            byte[] y = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                y[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
            }
            byte[] chroma = new byte[((mWidth + 1) / 2) * ((mHeight + 1) / 2)];
            Arrays.fill(chroma, (byte) 128);
            mPlanes = new PlaneProxy[] {plane(y, mWidth), plane(chroma, (mWidth + 1) / 2), plane(chroma.clone(), (mWidth + 1) / 2)};
        }

        private PlaneProxy plane(byte[] data, int rowStride) {
            return new PlaneProxy() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @NonNull @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
            };
        }

        @Override public int getWidth() { return mWidth; }
        @Override public int getHeight() { return mHeight; }
        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @NonNull @Override public PlaneProxy[] getPlanes() { return mPlanes; }
        /**
         * Rotation is always 0 here, whereas CameraX reports how many degrees the sensor's frame
         * must turn to be upright.
         */
        @NonNull @Override public ImageInfo getImageInfo() { return () -> 0; }
        @Override public void close() { mFrameOut.set(false); }
    }
}
