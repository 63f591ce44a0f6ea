// Stand-in for ML Kit's com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata (firebase-ml-vision, not
// served): the size, format and rotation (quarter turns) of image data given to a detector.
package com.google.firebase.ml.vision.common;

import androidx.annotation.NonNull;

public class FirebaseVisionImageMetadata {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private int mWidth;
    private int mHeight;
    private int mFormat = IMAGE_FORMAT_NV21;
    private int mRotation;

    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
    public int getFormat() { return mFormat; }
    public int getRotation() { return mRotation; }

    public static class Builder {
        private final FirebaseVisionImageMetadata mMetadata = new FirebaseVisionImageMetadata();

        @NonNull public Builder setWidth(int width) { mMetadata.mWidth = width; return this; }
        @NonNull public Builder setHeight(int height) { mMetadata.mHeight = height; return this; }
        @NonNull public Builder setFormat(int format) { mMetadata.mFormat = format; return this; }
        @NonNull public Builder setRotation(int rotation) { mMetadata.mRotation = rotation; return this; }
        @NonNull public FirebaseVisionImageMetadata build() { return mMetadata; }
    }
}
