// Stand-in for Mobile Vision's com.google.android.gms.vision.Frame (play-services-vision, not served): an image given
// to a detector. Frames here are made from grayscale image data only (e.g. the Y plane of an NV21 camera frame),
// so a frame has no Bitmap.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public class Frame {
    @NonNull private final ByteBuffer mImageData;

    private Frame(@NonNull ByteBuffer imageData) {
        mImageData = imageData;
    }

    @Nullable
    public Bitmap getBitmap() {
        return null;
    }

    /** The image data as given, one luminance byte a pixel. */
    @NonNull
    public ByteBuffer getGrayscaleImageData() {
        return mImageData;
    }

    public static class Builder {
        @Nullable private ByteBuffer mImageData;

        /** The size and format come with the frame's metadata, which the detector is given beside the frame. */
        @NonNull
        public Builder setImageData(@NonNull ByteBuffer data, int width, int height, int format) {
            // Nothing is checked; Mobile Vision rejects a too-small buffer or unsupported format.
            mImageData = data;
            return this;
        }

        @NonNull
        public Frame build() {
            if (mImageData == null) throw new IllegalStateException("No image set");
            return new Frame(mImageData);
        }
    }
}
