// Stand-in for CameraX's androidx.camera.core.ImageProxy: a camera frame handed to an image analyzer, in
// ImageFormat.YUV_420_888 (three planes: Y, U, V).
package androidx.camera.core;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    int getFormat();

    @NonNull
    PlaneProxy[] getPlanes();

    @NonNull
    ImageInfo getImageInfo();

    /** One plane of the frame's pixel data. */
    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        @NonNull
        ByteBuffer getBuffer();
    }
}
