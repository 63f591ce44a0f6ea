// Stand-in for ML Kit's com.google.firebase.ml.vision.FirebaseVision (firebase-ml-vision, not served): hands out the
// detectors. The barcode detector runs in process (BarcodeDetectorImpl with the BarhopperV2 stand-in).
package com.google.firebase.ml.vision;

import androidx.annotation.NonNull;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

public class FirebaseVision {
    private static final FirebaseVision INSTANCE = new FirebaseVision();

    private FirebaseVision() {
    }

    @NonNull
    public static FirebaseVision getInstance() {
        // Unlike ML Kit, works without an initialized default FirebaseApp.
        return INSTANCE;
    }

    @NonNull
    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector(@NonNull FirebaseVisionBarcodeDetectorOptions options) {
        return new FirebaseVisionBarcodeDetector(options);
    }
}
