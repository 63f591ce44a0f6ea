// Stand-in for ML Kit's (firebase-ml-vision, not served) internal interface
// com.google.firebase.ml.vision.barcode.internal.zzd: one detected barcode, as BarcodeWrapper implements it.
package com.google.firebase.ml.vision.barcode.internal;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.Nullable;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

public interface zzd {
    @Nullable Rect getBoundingBox();
    @Nullable Point[] getCornerPoints();
    @Nullable String getRawValue();
    @Nullable byte[] getRawBytes();
    @Nullable String getDisplayValue();
    int getFormat();
    int getValueType();
    @Nullable FirebaseVisionBarcode.Email getEmail();
    @Nullable FirebaseVisionBarcode.Phone getPhone();
    @Nullable FirebaseVisionBarcode.Sms getSms();
    @Nullable FirebaseVisionBarcode.WiFi getWifi();
    @Nullable FirebaseVisionBarcode.UrlBookmark getUrl();
    @Nullable FirebaseVisionBarcode.GeoPoint getGeoPoint();
    @Nullable FirebaseVisionBarcode.CalendarEvent getCalendarEvent();
    @Nullable FirebaseVisionBarcode.ContactInfo getContactInfo();
    @Nullable FirebaseVisionBarcode.DriverLicense getDriverLicense();
}
