package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.io.Serializable;

/**
 * The other party of an event, as it was when the event happened.
 */
public class RemoteUser implements Serializable {
	@NonNull private final String mTransportUri;
	@Nullable private String mDisplayName;
	@Nullable private ContactId mContactId;
	@Nullable private String mContactLabel;

	public RemoteUser(@NonNull String transportUri) {
		mTransportUri = transportUri;
	}

	/** The remote user of a stream party, with what its contact match found. */
	@NonNull
	public static RemoteUser from(@NonNull StreamParty party) {
		// A party with no transport address gives an empty URI instead of null.
		RemoteUser user = new RemoteUser(party.getCurrentTransportUri() == null ? "" : party.getCurrentTransportUri());
		user.mDisplayName = party.displayName;
		user.mContactId = party.contactId;
		// The entry label is looked up only when the party has already matched a contact.
		user.mContactLabel = party.contactId == null ? null : Instance.Contacts.getEntryLabel(party.contactId, user.mTransportUri);
		return user;
	}

	@NonNull
	public String getTransportUri() {
		return mTransportUri;
	}

	@Nullable
	public String getDisplayName() {
		return mDisplayName;
	}

	@Nullable
	public ContactId getContactId() {
		return mContactId;
	}

	/** The label of the contact's entry the address matched ("mobile", "work"), or null. */
	@Nullable
	public String getContactLabel() {
		return mContactLabel;
	}

	@NonNull
	public StreamParty toStreamParty() {
		// The contact label is not carried over; genericUri and the transport URI are both set to
		// this URI.
		StreamParty party = new StreamParty(mTransportUri);
		party.displayName = mDisplayName;
		party.contactId = mContactId;
		return party;
	}
}
