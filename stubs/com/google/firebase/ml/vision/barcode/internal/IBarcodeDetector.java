// Stand-in for ML Kit's (firebase-ml-vision, not served) internal interface
// com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector: a barcode detector that BarcodeDetectorImpl
// implements through its base class zza. In-process here, so no Binder.
package com.google.firebase.ml.vision.barcode.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.firebase_ml.zzsb;

public interface IBarcodeDetector {
    void start();

    /** Detects the barcodes in a wrapped Frame described by the metadata; returns the wrapped list of them. */
    IObjectWrapper zzb(IObjectWrapper frame, @NonNull zzsb frameMetadata);

    void stop();

    abstract class zza implements IBarcodeDetector {
    }
}
