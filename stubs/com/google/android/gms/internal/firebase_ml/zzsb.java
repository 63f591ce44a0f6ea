// Stand-in for ML Kit's (firebase-ml-vision, not served) internal class
// com.google.android.gms.internal.firebase_ml.zzsb: the metadata of a frame given to a barcode detector.
package com.google.android.gms.internal.firebase_ml;

import android.graphics.Matrix;

import androidx.annotation.Nullable;

public final class zzsb {
    public final int width;
    public final int height;
    /** Quarter turns clockwise (0 to 3) that make the frame upright. */
    public final int rotation;

    public zzsb(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /** @return the transform from the frame's coordinates to the upright image's, or null when it is upright. */
    @Nullable
    public Matrix zzqo() {
        if (rotation % 4 == 0) return null;
        Matrix matrix = new Matrix();
        matrix.setRotate(90 * (rotation % 4));
        switch (rotation % 4) {
            case 1 -> matrix.postTranslate(height, 0);
            case 2 -> matrix.postTranslate(width, height);
            default -> matrix.postTranslate(0, width);
        }
        return matrix;
    }
}
