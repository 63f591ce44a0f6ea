/*
 * Runs a native barcode engine over a camera frame and returns the found barcodes wrapped for the
 * caller. start creates the engine once, and stop closes and clears it so that a later start
 * builds a fresh one; detection also creates the engine itself if start was never called.
 * Detection reads the frame's bitmap when there is one, else its grayscale bytes sized by the
 * metadata's width and height. When a barcode has corner points and the metadata supplies a
 * Matrix, its corners are rewritten in place before each barcode is wrapped in a BarcodeWrapper.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.firebase_ml.zzsb;
import com.google.android.gms.vision.Frame;
import com.google.android.libraries.barhopper.Barcode;
import com.google.android.libraries.barhopper.BarhopperV2;
import com.google.android.libraries.barhopper.RecognitionOptions;
import com.google.firebase.ml.vision.barcode.internal.BarcodeDetectorOptionsParcel;
import com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector;

import java.util.ArrayList;
import java.util.List;

final class BarcodeDetectorImpl extends IBarcodeDetector.zza {
    @Nullable
    private BarhopperV2 engine;
    /**
     * The formats are set once at construction from the options parcel, and every recognize call
     * reuses this same object.
     */
    private final RecognitionOptions recognitionOptions = new RecognitionOptions();

    BarcodeDetectorImpl(BarcodeDetectorOptionsParcel barcodeDetectorOptionsParcel) {
        this.recognitionOptions.setBarcodeFormats(barcodeDetectorOptionsParcel.zzbqo);
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector
    public final void start() {
        // A repeated start keeps the running engine instead of creating a second one.
        if (this.engine != null) {
            Log.w("BarcodeDetectorImpl", "Barcode engine has been started already.");
            return;
        }
        this.engine = new BarhopperV2();
        this.engine.create();
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector
    public final IObjectWrapper zzb(IObjectWrapper frameWrapper, @NonNull zzsb frameMetadata) {
        Barcode[] barcodes;
        // Detection without start logs a warning and creates the engine itself; stop will still
        // close it later.
        if (this.engine == null) {
            Log.w("BarcodeDetectorImpl", "Start method should be called first before detection.");
            this.engine = new BarhopperV2();
            this.engine.create();
        }
        Frame frame = (Frame) ObjectWrapper.unwrap(frameWrapper);
        // A frame with a bitmap is recognised from the bitmap; otherwise the grayscale buffer's
        // backing array is used with the metadata's dimensions.
        if (frame.getBitmap() != null) {
            barcodes = this.engine.recognize(frame.getBitmap(), this.recognitionOptions);
        } else {
            barcodes = this.engine.recognize(frameMetadata.width, frameMetadata.height, frame.getGrayscaleImageData().array(), this.recognitionOptions);
        }
        List results = new ArrayList<>();
        Matrix matrix = frameMetadata.zzqo();
        int length = barcodes.length;
        for (int i = 0; i < length; i++) {
            Barcode barcode = barcodes[i];
            // Barcodes without corner points, or frames whose metadata gives no matrix, are added
            // unchanged.
            if (!(barcode.cornerPoints == null || matrix == null)) {
                // Map the corner points through the transform, then shift their order by the rotation
                float[] coordinates = new float[8];
                for (int corner = 0; corner < barcode.cornerPoints.length; corner++) {
                    coordinates[corner * 2] = barcode.cornerPoints[corner].x;
                    coordinates[(corner * 2) + 1] = barcode.cornerPoints[corner].y;
                }
                // mapPoints transforms the x,y pairs in place, so from here on coordinates holds
                // the mapped values.
                matrix.mapPoints(coordinates);
                int rotation = frameMetadata.rotation;
                for (int corner = 0; corner < barcode.cornerPoints.length; corner++) {
                    // Mapped corner i is stored in the Point at index (i + rotation) mod count.
                    // With four corners and rotation 1, corner 0 goes to cornerPoints[1] and
                    // corner 3 to cornerPoints[0]. Every value was read before this loop, so
                    // overwriting the Points does not disturb later corners. The int casts drop
                    // fractions toward zero.
                    Point point = barcode.cornerPoints[(corner + rotation) % barcode.cornerPoints.length];
                    point.x = (int) coordinates[corner * 2];
                    point.y = (int) coordinates[(corner * 2) + 1];
                }
            }
            results.add(new BarcodeWrapper(barcode));
        }
        // The list holds one BarcodeWrapper per recognised barcode and is empty when none were
        // found.
        return ObjectWrapper.wrap(results);
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector
    public final void stop() {
        if (this.engine != null) {
            this.engine.close();
            // Clearing the field lets a later start or detection create a new engine.
            this.engine = null;
        }
    }
}
