// Stand-in for ML Kit's com.google.firebase.ml.vision.common.FirebaseVisionImage (firebase-ml-vision, not served):
// an image for a detector, image data (NV21, whose first plane is the luminance) with its metadata.
// The detector takes it as the Mobile Vision Frame and frame metadata (zzsb) that BarcodeDetectorImpl reads.
package com.google.firebase.ml.vision.common;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.firebase_ml.zzsb;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {
    @NonNull private final Frame mFrame;
    @NonNull private final zzsb mMetadata;

    private FirebaseVisionImage(@NonNull Frame frame, @NonNull zzsb metadata) {
        mFrame = frame;
        mMetadata = metadata;
    }

    @NonNull
    public static FirebaseVisionImage fromByteBuffer(@NonNull ByteBuffer byteBuffer, @NonNull FirebaseVisionImageMetadata metadata) {
        return new FirebaseVisionImage(new Frame.Builder()
                .setImageData(byteBuffer, metadata.getWidth(), metadata.getHeight(), metadata.getFormat()).build(),
                new zzsb(metadata.getWidth(), metadata.getHeight(), metadata.getRotation()));
    }

    /** The image as the detector engine takes it. */
    @NonNull
    public Frame getFrame() {
        return mFrame;
    }

    /** The frame's metadata as the detector engine takes it. */
    @NonNull
    public zzsb getFrameMetadata() {
        return mMetadata;
    }
}
