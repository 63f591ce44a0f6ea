/*
 * Holds the settings outgoing video starts with: frame size, target frame rate, bitrate bounds,
 * camera id and encoder MIME type. The defaults are 640x480 at 15 fps as "video/avc". The copy
 * constructor gives the copy its own VideoSize, so changing one config's size leaves the other
 * untouched.
 */
package cz.dorvezo.libsoftphone.internal.video;

import androidx.annotation.NonNull;

import java.util.Objects;

public class VideoCallConfig {

    public VideoSize    size                = new VideoSize(640, 480);
    public int          preferredFps        = 15;
    public int          minBitrate          = 0;
    public int          maxBitrate          = 1048576;
    /**
     * May be null, and equals and hashCode handle that case.
     */
    public String       cameraId;
    /**
     * Must stay non-null, since equals and hashCode dereference it directly.
     */
    @NonNull
    public String       mimeType            = "video/avc";

    public VideoCallConfig(){}

    public VideoCallConfig(VideoCallConfig other) {
        this.size           = new VideoSize(other.size);
        this.preferredFps   = other.preferredFps;
        this.minBitrate     = other.minBitrate;
        this.maxBitrate     = other.maxBitrate;
        this.cameraId       = other.cameraId;
        this.mimeType       = other.mimeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoCallConfig that = (VideoCallConfig) o;

        if (preferredFps != that.preferredFps) return false;
        if (minBitrate != that.minBitrate) return false;
        if (maxBitrate != that.maxBitrate) return false;
        // Size equality ignores orientation, so configs sized 640x480 and 480x640 compare equal
        // here.
        if (!size.equals(that.size)) return false;
        if (!Objects.equals(cameraId, that.cameraId)) return false;
        return mimeType.equals(that.mimeType);
    }

    @Override
    public int hashCode() {
        int result = size.hashCode();
        result = 31 * result + preferredFps;
        result = 31 * result + minBitrate;
        result = 31 * result + maxBitrate;
        result = 31 * result + (cameraId != null ? cameraId.hashCode() : 0);
        result = 31 * result + mimeType.hashCode();
        return result;
    }
    /**
     * Reports the smaller side as the width: the default 640x480 gives width 480 and height 640.
     */
    public int getWidth(){
        return size.getActualWidth();
    }

    public int getHeight() {
        return size.getActualHeight();
    }

    @Override
    public String toString() {
        // Prints the oriented actual width and height, not the stored values.
        return "VideoCallConfig{" +
                "preferredWidth=" + size.getActualWidth() +
                ", preferredHeight=" + size.getActualHeight() +
                ", preferredFps=" + preferredFps +
                ", minBitrate=" + minBitrate +
                ", maxBitrate=" + maxBitrate +
                ", cameraId='" + cameraId + '\'' +
                ", mimeType='" + mimeType + '\'' +
                '}';
    }
}
