package cz.dorvezo.softphone.message.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * A contact picked as a member of a group chat, with the position of the number of it that was picked.
 */
public class Participant implements Parcelable {
	@NonNull private final Contact mContact;
	private final int mNumberPosition;

	public Participant(@NonNull Contact contact, int numberPosition) {
		mContact = contact;
		mNumberPosition = numberPosition;
	}

	@NonNull
	public Contact getContact() {
		return mContact;
	}

	/** The index of the picked number in the contact's phones; -1 if none was picked. */
	public int getNumberPosition() {
		return mNumberPosition;
	}

	/** The picked number (for a contact without numbers, its name). */
	@NonNull
	public String getNumber() {
		return mNumberPosition >= 0 && mNumberPosition < mContact.getPhones().size()
				? mContact.getPhones().get(mNumberPosition).uri : mContact.getDisplayName();
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof Participant && ((Participant) o).getNumber().equals(getNumber());
	}

	@Override
	public int hashCode() {
		return getNumber().hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** A contact from the contacts travels as its id, a fake one as its name and number. */
	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeParcelable(mContact.getContactId(), flags);
		dest.writeString(mContact.getDisplayName());
		Contact.Entry phone = mContact.getFirstPhone();
		dest.writeString(phone == null ? null : phone.uri);
		dest.writeInt(mNumberPosition);
	}

	public static final Creator<Participant> CREATOR = new Creator<Participant>() {
		@Override
		public Participant createFromParcel(Parcel in) {
			ContactId id = in.readParcelable(ContactId.class.getClassLoader());
			String name = in.readString();
			String uri = in.readString();
			return new Participant(Contact.create(id, name == null ? "" : name, uri), in.readInt());
		}

		@Override
		public Participant[] newArray(int size) {
			return new Participant[size];
		}
	};
}
