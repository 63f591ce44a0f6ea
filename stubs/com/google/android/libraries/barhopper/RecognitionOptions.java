// Stand-in for the barcode engine's (barhopper, bundled in firebase-ml-vision, not served) options
// com.google.android.libraries.barhopper.RecognitionOptions: which barcode formats to look for.
package com.google.android.libraries.barhopper;

public class RecognitionOptions {
    private int mBarcodeFormats;

    /** @param barcodeFormats the formats' bits or'ed together (see BarhopperV2), 0 for all. */
    public void setBarcodeFormats(int barcodeFormats) {
        mBarcodeFormats = barcodeFormats;
    }

    int getBarcodeFormats() {
        return mBarcodeFormats;
    }
}
