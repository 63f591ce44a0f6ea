// Stand-in for the barcode engine com.google.android.libraries.barhopper.BarhopperV2 (a native library bundled in
// firebase-ml-vision, not served): it decodes with ZXing (com.google.zxing:core). A barcode gets its text, bytes,
// format and the points ZXing locates (for a QR code its finder patterns); its content is not classified
// (valueFormat 0) and the structured fields stay null.
package com.google.android.libraries.barhopper;

import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarhopperV2 {
    /** The format bits of RecognitionOptions and Barcode.format, and the ZXing format of each. */
    private static final Map<BarcodeFormat, Integer> FORMAT_BITS = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMAT_BITS.put(BarcodeFormat.CODE_128, 1);
        FORMAT_BITS.put(BarcodeFormat.CODE_39, 2);
        FORMAT_BITS.put(BarcodeFormat.CODE_93, 4);
        FORMAT_BITS.put(BarcodeFormat.CODABAR, 8);
        FORMAT_BITS.put(BarcodeFormat.DATA_MATRIX, 16);
        FORMAT_BITS.put(BarcodeFormat.EAN_13, 32);
        FORMAT_BITS.put(BarcodeFormat.EAN_8, 64);
        FORMAT_BITS.put(BarcodeFormat.ITF, 128);
        FORMAT_BITS.put(BarcodeFormat.QR_CODE, 256);
        FORMAT_BITS.put(BarcodeFormat.UPC_A, 512);
        FORMAT_BITS.put(BarcodeFormat.UPC_E, 1024);
        FORMAT_BITS.put(BarcodeFormat.PDF_417, 2048);
        FORMAT_BITS.put(BarcodeFormat.AZTEC, 4096);
    }

    private MultiFormatReader mReader;

    public void create() {
        mReader = new MultiFormatReader();
    }

    public void close() {
        mReader = null;
    }

    @NonNull
    public Barcode[] recognize(@NonNull Bitmap bitmap, @NonNull RecognitionOptions options) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return recognize(new RGBLuminanceSource(width, height, pixels), options);
    }

    /** @param grayscale one luminance byte a pixel, row by row (an NV21 frame's Y plane will do). */
    @NonNull
    public Barcode[] recognize(int width, int height, @NonNull byte[] grayscale, @NonNull RecognitionOptions options) {
        return recognize(new PlanarYUVLuminanceSource(grayscale, width, height, 0, 0, width, height, false), options);
    }

    private Barcode[] recognize(LuminanceSource source, RecognitionOptions options) {
        if (mReader == null) throw new IllegalStateException("create() was not called");
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Map.Entry<BarcodeFormat, Integer> format : FORMAT_BITS.entrySet()) {
            if (options.getBarcodeFormats() == 0 || (options.getBarcodeFormats() & format.getValue()) != 0) {
                formats.add(format.getKey());
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(mReader)
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException exc) {
            return new Barcode[0];
        } finally {
            mReader.reset();
        }
        Barcode[] barcodes = new Barcode[results.length];
        for (int i = 0; i < results.length; i++) barcodes[i] = toBarcode(results[i]);
        return barcodes;
    }

    private static Barcode toBarcode(Result result) {
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        barcode.rawBytes = rawBytes(result);
        barcode.format = FORMAT_BITS.getOrDefault(result.getBarcodeFormat(), 0);
        ResultPoint[] points = result.getResultPoints();
        if (points != null) {
            barcode.cornerPoints = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                barcode.cornerPoints[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
            }
        }
        return barcode;
    }

    /** The bytes as encoded where ZXing gives them (byte segments), else the text's UTF-8 bytes. */
    @SuppressWarnings("unchecked")
    private static byte[] rawBytes(Result result) {
        Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
        Object segments = metadata == null ? null : metadata.get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments instanceof List) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (byte[] segment : (List<byte[]>) segments) bytes.write(segment, 0, segment.length);
            return bytes.toByteArray();
        }
        return result.getText() == null ? null : result.getText().getBytes(StandardCharsets.UTF_8);
    }
}
