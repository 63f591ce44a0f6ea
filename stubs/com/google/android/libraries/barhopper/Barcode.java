// Stand-in for the barcode engine's (barhopper, bundled in firebase-ml-vision, not served) result type
// com.google.android.libraries.barhopper.Barcode: public fields as BarcodeWrapper reads them.
package com.google.android.libraries.barhopper;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.Nullable;

public class Barcode {
    public Point[] cornerPoints;
    public String rawValue;
    public byte[] rawBytes;
    public String displayValue;
    public int format;
    public int valueFormat;
    public Email email;
    public Phone phone;
    public Sms sms;
    public WiFi wifi;
    public UrlBookmark url;
    public GeoPoint geoPoint;
    public CalendarEvent calendarEvent;
    public ContactInfo contactInfo;
    public DriverLicense driverLicense;

    /** @return the smallest rectangle holding the corner points, or null without them. */
    @Nullable
    public Rect getBoundingBox() {
        if (cornerPoints == null || cornerPoints.length == 0) return null;
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point point : cornerPoints) box.union(point.x, point.y);
        return box;
    }

    public static class Email {
        public int type;
        public String address, subject, body;
    }

    public static class Phone {
        public String number;
        public int type;
    }

    public static class Sms {
        public String message, phoneNumber;
    }

    public static class WiFi {
        public String ssid, password;
        public int encryptionType;
    }

    public static class UrlBookmark {
        public String title, url;
    }

    public static class GeoPoint {
        public double lat, lng;
    }

    public static class CalendarDateTime {
        public int year, month, day, hours, minutes, seconds;
        public boolean isUtc;
        public String rawValue;
    }

    public static class CalendarEvent {
        public String summary, description, location, organizer, status;
        public CalendarDateTime start, end;
    }

    public static class PersonName {
        public String formattedName, pronunciation, prefix, first, middle, last, suffix;
    }

    public static class Address {
        public int type;
        public String[] addressLines;
    }

    public static class ContactInfo {
        public PersonName name;
        public String organization, title;
        public Phone[] phones;
        public Email[] emails;
        public String[] urls;
        public Address[] addresses;
    }

    public static class DriverLicense {
        public String documentType, firstName, middleName, lastName, gender, addressStreet, addressCity, addressState,
                addressZip, licenseNumber, issueDate, expiryDate, birthDate, issuingCountry;
    }
}
