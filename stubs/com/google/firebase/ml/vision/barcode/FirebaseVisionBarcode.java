// Stand-in for ML Kit's com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode (firebase-ml-vision, not served):
// a detected barcode, read through the detector's zzd (BarcodeWrapper), and the value classes BarcodeWrapper makes.
// Each keeps the values it is made with.
package com.google.firebase.ml.vision.barcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.ml.vision.barcode.internal.zzd;

import java.util.List;

/**
 * Unlike ML Kit's FirebaseVisionBarcode, which also gives the bounding box, corner points, value
 * type and the structured values through getters such as getEmail() and getUrl(), this stub reads
 * only the raw value, display value and format.
 */
public class FirebaseVisionBarcode {
    /**
     * ML Kit defines a FORMAT_ constant for each barcode format; this stub keeps only these two,
     * with ML Kit's values.
     */
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_QR_CODE = 256;

    @NonNull private final zzd mBarcode;

    public FirebaseVisionBarcode(@NonNull zzd barcode) {
        mBarcode = barcode;
    }

    @Nullable
    public String getRawValue() {
        return mBarcode.getRawValue();
    }

    @Nullable
    public String getDisplayValue() {
        return mBarcode.getDisplayValue();
    }

    public int getFormat() {
        return mBarcode.getFormat();
    }

    /**
     * These value classes keep each field private with no getter, so a value once made can't be
     * read back, unlike ML Kit's, which give every field through a getter such as getAddress() or
     * getType().
     */
    public static class Email {
        private final int type;
        @Nullable private final String address, subject, body;

        public Email(int type, @Nullable String address, @Nullable String subject, @Nullable String body) {
            this.type = type;
            this.address = address;
            this.subject = subject;
            this.body = body;
        }
    }

    public static class Phone {
        @Nullable private final String number;
        private final int type;

        public Phone(@Nullable String number, int type) {
            this.number = number;
            this.type = type;
        }
    }

    public static class Sms {
        @Nullable private final String message, phoneNumber;

        public Sms(@Nullable String message, @Nullable String phoneNumber) {
            this.message = message;
            this.phoneNumber = phoneNumber;
        }
    }

    public static class WiFi {
        @Nullable private final String ssid, password;
        private final int encryptionType;

        public WiFi(@Nullable String ssid, @Nullable String password, int encryptionType) {
            this.ssid = ssid;
            this.password = password;
            this.encryptionType = encryptionType;
        }
    }

    public static class UrlBookmark {
        @Nullable private final String title, url;

        public UrlBookmark(@Nullable String title, @Nullable String url) {
            this.title = title;
            this.url = url;
        }
    }

    public static class GeoPoint {
        private final double lat, lng;

        public GeoPoint(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

    public static class CalendarDateTime {
        private final int year, month, day, hours, minutes, seconds;
        private final boolean isUtc;
        @Nullable private final String rawValue;

        public CalendarDateTime(int year, int month, int day, int hours, int minutes, int seconds, boolean isUtc,
                                @Nullable String rawValue) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
            this.isUtc = isUtc;
            this.rawValue = rawValue;
        }
    }

    public static class CalendarEvent {
        @Nullable private final String summary, description, location, organizer, status;
        @Nullable private final CalendarDateTime start, end;

        public CalendarEvent(@Nullable String summary, @Nullable String description, @Nullable String location,
                             @Nullable String organizer, @Nullable String status, @Nullable CalendarDateTime start,
                             @Nullable CalendarDateTime end) {
            this.summary = summary;
            this.description = description;
            this.location = location;
            this.organizer = organizer;
            this.status = status;
            this.start = start;
            this.end = end;
        }
    }

    public static class PersonName {
        @Nullable private final String formattedName, pronunciation, prefix, first, middle, last, suffix;

        public PersonName(@Nullable String formattedName, @Nullable String pronunciation, @Nullable String prefix,
                          @Nullable String first, @Nullable String middle, @Nullable String last,
                          @Nullable String suffix) {
            this.formattedName = formattedName;
            this.pronunciation = pronunciation;
            this.prefix = prefix;
            this.first = first;
            this.middle = middle;
            this.last = last;
            this.suffix = suffix;
        }
    }

    public static class Address {
        private final int type;
        @Nullable private final String[] addressLines;

        public Address(int type, @Nullable String[] addressLines) {
            this.type = type;
            this.addressLines = addressLines;
        }
    }

    public static class ContactInfo {
        @Nullable private final PersonName name;
        @Nullable private final String organization, title;
        private final List<Phone> phones;
        private final List<Email> emails;
        @Nullable private final String[] urls;
        private final List<Address> addresses;

        public ContactInfo(@Nullable PersonName name, @Nullable String organization, @Nullable String title,
                           List<Phone> phones, List<Email> emails, @Nullable String[] urls, List<Address> addresses) {
            this.name = name;
            this.organization = organization;
            this.title = title;
            this.phones = phones;
            this.emails = emails;
            this.urls = urls;
            this.addresses = addresses;
        }
    }

    public static class DriverLicense {
        @Nullable private final String documentType, firstName, middleName, lastName, gender, addressStreet,
                addressCity, addressState, addressZip, licenseNumber, issueDate, expiryDate, birthDate,
                issuingCountry;

        public DriverLicense(@Nullable String documentType, @Nullable String firstName, @Nullable String middleName,
                             @Nullable String lastName, @Nullable String gender, @Nullable String addressStreet,
                             @Nullable String addressCity, @Nullable String addressState, @Nullable String addressZip,
                             @Nullable String licenseNumber, @Nullable String issueDate, @Nullable String expiryDate,
                             @Nullable String birthDate, @Nullable String issuingCountry) {
            this.documentType = documentType;
            this.firstName = firstName;
            this.middleName = middleName;
            this.lastName = lastName;
            this.gender = gender;
            this.addressStreet = addressStreet;
            this.addressCity = addressCity;
            this.addressState = addressState;
            this.addressZip = addressZip;
            this.licenseNumber = licenseNumber;
            this.issueDate = issueDate;
            this.expiryDate = expiryDate;
            this.birthDate = birthDate;
            this.issuingCountry = issuingCountry;
        }
    }
}
