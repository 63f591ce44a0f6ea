// Stand-in for ML Kit's com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector (firebase-ml-vision, not
// served): detects barcodes in an image with the in-process IBarcodeDetector (the first commit's BarcodeDetectorImpl,
// which the real library loads as a module), each found one wrapped as a FirebaseVisionBarcode. The detection runs
// on the calling thread; the Task is complete when it is returned.
package com.google.firebase.ml.vision.barcode;

import androidx.annotation.NonNull;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.barcode.internal.BarcodeDetectorOptionsParcel;
import com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector;
import com.google.firebase.ml.vision.barcode.internal.zzd;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseVisionBarcodeDetector implements Closeable {
    private final IBarcodeDetector mDetector;

    /**
     * Public here, unlike the real class, which an app gets from
     * FirebaseVision.getVisionBarcodeDetector rather than by a constructor.
     */
    public FirebaseVisionBarcodeDetector(@NonNull FirebaseVisionBarcodeDetectorOptions options) {
        mDetector = new BarcodeDetectorImpl(new BarcodeDetectorOptionsParcel(options.getBarcodeFormats()));
        mDetector.start();
    }

    @NonNull
    public Task<List<FirebaseVisionBarcode>> detectInImage(@NonNull FirebaseVisionImage image) {
        try {
            Object found = ObjectWrapper.unwrap(mDetector.zzb(ObjectWrapper.wrap(image.getFrame()), image.getFrameMetadata()));
            List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
            for (Object barcode : (List<?>) found) barcodes.add(new FirebaseVisionBarcode((zzd) barcode));
            return Tasks.forResult(barcodes);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() throws IOException {
        mDetector.stop();
    }
}
