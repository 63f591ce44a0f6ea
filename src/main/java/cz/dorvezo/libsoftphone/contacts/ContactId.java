/*
 * Identifies a contact by the pair of its source and the id that source gives it. Equality,
 * hashing and text form all use both parts, and a parcel carries the source as its id string
 * followed by the contact id.
 */
package cz.dorvezo.libsoftphone.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

import java.io.Serializable;

/**
 * A contact's id within its source.
 */
public final class ContactId implements Parcelable, Serializable {
	@NonNull public final ContactSource source;
	@NonNull public final String id;

	public ContactId(@NonNull ContactSource source, @NonNull String id) {
		this.source = source;
		this.id = id;
	}

	/** The id of a contact as {@link cz.dorvezo.libsoftphone.Instance.Contacts#get} returns it, or null. */
	@Nullable
	public static ContactId from(@NonNull Json.Dict contact) {
		Json source = contact.get("source");
		Json id = contact.get("id");
		ContactSource contactSource = source == null ? null : ContactSource.from(source.asString());
		// Gives null when the source name is missing or not recognised by ContactSource.from, or
		// when the id is absent or not a string.
		return contactSource == null || id == null || id.asString() == null ? null : new ContactId(contactSource, id.asString());
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof ContactId && source == ((ContactId) o).source && id.equals(((ContactId) o).id);
	}

	@Override
	public int hashCode() {
		return source.hashCode() * 31 + id.hashCode();
	}

	@NonNull
	@Override
	public String toString() {
		return source.id + ':' + id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		// The source goes first and the id second, the order createFromParcel reads them back in.
		dest.writeString(source.id);
		dest.writeString(id);
	}

	public static final Creator<ContactId> CREATOR = new Creator<ContactId>() {
		@Override
		public ContactId createFromParcel(Parcel in) {
			ContactSource source = ContactSource.from(in.readString());
			// An unrecognised source falls back to the address book, and a null id becomes the
			// text "null", so both fields stay non-null.
			return new ContactId(source == null ? ContactSource.ADDRESS_BOOK : source, String.valueOf(in.readString()));
		}

		@Override
		public ContactId[] newArray(int size) {
			return new ContactId[size];
		}
	};
}
