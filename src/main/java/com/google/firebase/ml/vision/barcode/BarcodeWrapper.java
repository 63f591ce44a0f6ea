/*
 * Adapts one engine Barcode to the zzd interface that detection returns. The scalar getters hand
 * back the Barcode's own fields directly, including the corner-point array that the detector may
 * have rewritten. Each structured getter builds a new FirebaseVisionBarcode value on every call
 * from the matching sub-object, and returns null when that sub-object is absent. Contact info also
 * turns its arrays into lists, and calendar events convert their start and end through a helper
 * that passes null through.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.Nullable;

import com.google.android.libraries.barhopper.Barcode;
import com.google.firebase.ml.vision.barcode.internal.zzd;

import java.util.ArrayList;
import java.util.List;

final class BarcodeWrapper implements zzd {
    /**
     * Every getter reads this one Barcode, so later changes to its fields show through the scalar
     * getters.
     */
    private final Barcode barcode;

    BarcodeWrapper(Barcode barcode) {
        this.barcode = barcode;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final Rect getBoundingBox() {
        // The bounding box comes from the Barcode itself; this class does no computing of its own.
        return this.barcode.getBoundingBox();
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final Point[] getCornerPoints() {
        // This returns the same array whose Points the detector overwrote, not a copy. The
        // coordinates are therefore the mapped ones whenever a matrix was applied.
        return this.barcode.cornerPoints;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final String getRawValue() {
        return this.barcode.rawValue;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final byte[] getRawBytes() {
        return this.barcode.rawBytes;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final String getDisplayValue() {
        return this.barcode.displayValue;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    public final int getFormat() {
        return this.barcode.format;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    public final int getValueType() {
        // The value type is read from the Barcode's valueFormat field, which is separate from
        // format.
        return this.barcode.valueFormat;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final FirebaseVisionBarcode.Email getEmail() {
        if (this.barcode.email != null) {
            // The email's four fields are copied unchanged into a new object each call, so callers
            // do not share an instance.
            return new FirebaseVisionBarcode.Email(this.barcode.email.type, this.barcode.email.address, this.barcode.email.subject, this.barcode.email.body);
        }
        return null;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final FirebaseVisionBarcode.Phone getPhone() {
        if (this.barcode.phone != null) {
            return new FirebaseVisionBarcode.Phone(this.barcode.phone.number, this.barcode.phone.type);
        }
        return null;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final FirebaseVisionBarcode.Sms getSms() {
        if (this.barcode.sms != null) {
            return new FirebaseVisionBarcode.Sms(this.barcode.sms.message, this.barcode.sms.phoneNumber);
        }
        return null;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final FirebaseVisionBarcode.WiFi getWifi() {
        if (this.barcode.wifi != null) {
            return new FirebaseVisionBarcode.WiFi(this.barcode.wifi.ssid, this.barcode.wifi.password, this.barcode.wifi.encryptionType);
        }
        return null;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final FirebaseVisionBarcode.UrlBookmark getUrl() {
        if (this.barcode.url != null) {
            // Arguments go in the order title then url, matching the UrlBookmark constructor used
            // here.
            return new FirebaseVisionBarcode.UrlBookmark(this.barcode.url.title, this.barcode.url.url);
        }
        return null;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final FirebaseVisionBarcode.GeoPoint getGeoPoint() {
        if (this.barcode.geoPoint != null) {
            return new FirebaseVisionBarcode.GeoPoint(this.barcode.geoPoint.lat, this.barcode.geoPoint.lng);
        }
        return null;
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final FirebaseVisionBarcode.CalendarEvent getCalendarEvent() {
        if (this.barcode.calendarEvent == null) {
            return null;
        }
        // Start and end are converted separately, so either one can be null while the event itself
        // is returned.
        return new FirebaseVisionBarcode.CalendarEvent(this.barcode.calendarEvent.summary, this.barcode.calendarEvent.description, this.barcode.calendarEvent.location, this.barcode.calendarEvent.organizer, this.barcode.calendarEvent.status, toCalendarDateTime(this.barcode.calendarEvent.start), toCalendarDateTime(this.barcode.calendarEvent.end));
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final FirebaseVisionBarcode.ContactInfo getContactInfo() {
        FirebaseVisionBarcode.PersonName personName;
        // Without contact info there is nothing to convert, so the name and the lists are never
        // built.
        if (this.barcode.contactInfo == null) {
            return null;
        }
        // A missing name yields a null PersonName, while the rest of the contact is still
        // returned.
        if (this.barcode.contactInfo.name == null) {
            personName = null;
        } else {
            personName = new FirebaseVisionBarcode.PersonName(this.barcode.contactInfo.name.formattedName, this.barcode.contactInfo.name.pronunciation, this.barcode.contactInfo.name.prefix, this.barcode.contactInfo.name.first, this.barcode.contactInfo.name.middle, this.barcode.contactInfo.name.last, this.barcode.contactInfo.name.suffix);
        }
        String organization = this.barcode.contactInfo.organization;
        String title = this.barcode.contactInfo.title;
        Barcode.Phone[] phones = this.barcode.contactInfo.phones;
        // The list stays empty when the phones array is null, and null entries are skipped. For
        // example, [p, null, q] becomes a list of two phones.
        List<FirebaseVisionBarcode.Phone> phoneList = new ArrayList<>();
        if (phones != null) {
            for (Barcode.Phone phone : phones) {
                if (phone != null) {
                    phoneList.add(new FirebaseVisionBarcode.Phone(phone.number, phone.type));
                }
            }
        }
        Barcode.Email[] emails = this.barcode.contactInfo.emails;
        // Emails follow the same rule as phones: a null array gives an empty list and null
        // elements are dropped.
        List<FirebaseVisionBarcode.Email> emailList = new ArrayList<>();
        if (emails != null) {
            for (Barcode.Email email : emails) {
                if (email != null) {
                    emailList.add(new FirebaseVisionBarcode.Email(email.type, email.address, email.subject, email.body));
                }
            }
        }
        // Unlike the other arrays, urls is passed through as is and may be null.
        String[] urls = this.barcode.contactInfo.urls;
        Barcode.Address[] addresses = this.barcode.contactInfo.addresses;
        // Addresses follow the same rule: a null array gives an empty list and null entries are
        // left out; the address lines array is passed through.
        List<FirebaseVisionBarcode.Address> addressList = new ArrayList<>();
        if (addresses != null) {
            for (Barcode.Address address : addresses) {
                if (address != null) {
                    addressList.add(new FirebaseVisionBarcode.Address(address.type, address.addressLines));
                }
            }
        }
        return new FirebaseVisionBarcode.ContactInfo(personName, organization, title, phoneList, emailList, urls, addressList);
    }

    @Override // com.google.firebase.ml.vision.barcode.internal.zzd
    @Nullable
    public final FirebaseVisionBarcode.DriverLicense getDriverLicense() {
        // Without a driver licence the method returns null; otherwise all fourteen fields are
        // copied unchanged in constructor order.
        if (this.barcode.driverLicense == null) {
            return null;
        }
        return new FirebaseVisionBarcode.DriverLicense(this.barcode.driverLicense.documentType, this.barcode.driverLicense.firstName, this.barcode.driverLicense.middleName, this.barcode.driverLicense.lastName, this.barcode.driverLicense.gender, this.barcode.driverLicense.addressStreet, this.barcode.driverLicense.addressCity, this.barcode.driverLicense.addressState, this.barcode.driverLicense.addressZip, this.barcode.driverLicense.licenseNumber, this.barcode.driverLicense.issueDate, this.barcode.driverLicense.expiryDate, this.barcode.driverLicense.birthDate, this.barcode.driverLicense.issuingCountry);
    }

    @Nullable
    private static FirebaseVisionBarcode.CalendarDateTime toCalendarDateTime(@Nullable Barcode.CalendarDateTime calendarDateTime) {
        // A null date maps to null; otherwise every field, including isUtc and the raw value, is
        // copied into the new object.
        if (calendarDateTime == null) {
            return null;
        }
        return new FirebaseVisionBarcode.CalendarDateTime(calendarDateTime.year, calendarDateTime.month, calendarDateTime.day, calendarDateTime.hours, calendarDateTime.minutes, calendarDateTime.seconds, calendarDateTime.isUtc, calendarDateTime.rawValue);
    }
}
