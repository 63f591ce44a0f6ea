// Stand-in for Mobile Vision's com.google.android.gms.vision.Frame (play-services-vision, not served): an image given
// to a detector, either a Bitmap or grayscale image data (e.g. the Y plane of an NV21 camera frame).
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public class Frame {
    @Nullable private Bitmap mBitmap;
    @Nullable private ByteBuffer mImageData;
    private int mWidth;
    private int mHeight;
    private int mFormat;

    private Frame() {
    }

    @Nullable
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The image data as given, or for a Bitmap frame its pixels' luminance, one byte each. */
    @Nullable
    public ByteBuffer getGrayscaleImageData() {
        if (mBitmap == null) return mImageData;
        int width = mBitmap.getWidth(), height = mBitmap.getHeight();
        int[] pixels = new int[width * height];
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
        }
        return ByteBuffer.wrap(gray);
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        @NonNull
        public Builder setBitmap(@NonNull Bitmap bitmap) {
            mFrame.mBitmap = bitmap;
            mFrame.mImageData = null;
            mFrame.mWidth = bitmap.getWidth();
            mFrame.mHeight = bitmap.getHeight();
            return this;
        }

        @NonNull
        public Builder setImageData(@NonNull ByteBuffer data, int width, int height, int format) {
            mFrame.mImageData = data;
            mFrame.mBitmap = null;
            mFrame.mWidth = width;
            mFrame.mHeight = height;
            mFrame.mFormat = format;
            return this;
        }

        @NonNull
        public Frame build() {
            if (mFrame.mBitmap == null && mFrame.mImageData == null) throw new IllegalStateException("No image set");
            return mFrame;
        }
    }
}
