// Stand-in for CameraX's androidx.camera.core.ImageInfo: what is known of a camera frame.
package androidx.camera.core;

public interface ImageInfo {
    /** How many degrees clockwise the frame must be turned to be upright. */
    int getRotationDegrees();
}
