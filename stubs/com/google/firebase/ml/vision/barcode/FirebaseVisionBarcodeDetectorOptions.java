// Stand-in for ML Kit's com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
// (firebase-ml-vision, not served): the barcode formats to detect.
package com.google.firebase.ml.vision.barcode;

import androidx.annotation.NonNull;

public class FirebaseVisionBarcodeDetectorOptions {
    private final int mBarcodeFormats;

    private FirebaseVisionBarcodeDetectorOptions(int barcodeFormats) {
        mBarcodeFormats = barcodeFormats;
    }

    public int getBarcodeFormats() {
        return mBarcodeFormats;
    }

    public static class Builder {
        private int mFormats;

        /** The FirebaseVisionBarcode.FORMAT_* values to detect (FORMAT_ALL_FORMATS for all). */
        @NonNull
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            mFormats = format;
            for (int more : moreFormats) mFormats |= more;
            return this;
        }

        @NonNull
        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(mFormats);
        }
    }
}
