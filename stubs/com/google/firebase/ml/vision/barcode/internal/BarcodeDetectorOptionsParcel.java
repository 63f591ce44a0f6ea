// Stand-in for ML Kit's (firebase-ml-vision, not served) internal class
// com.google.firebase.ml.vision.barcode.internal.BarcodeDetectorOptionsParcel: the detector's options.
package com.google.firebase.ml.vision.barcode.internal;

public final class BarcodeDetectorOptionsParcel {
    /** The barcode formats to detect, as RecognitionOptions takes them. */
    public final int zzbqo;

    public BarcodeDetectorOptionsParcel(int barcodeFormats) {
        zzbqo = barcodeFormats;
    }
}
