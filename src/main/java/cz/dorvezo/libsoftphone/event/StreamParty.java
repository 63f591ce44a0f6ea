package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A party of a conversation (event stream): its address and, once matched, the contact it belongs to.
 */
public class StreamParty implements Serializable {
	/** What a party may do in a group conversation. */
	public static final class Rights implements Serializable {
		private final boolean mAdmin;

		public Rights(boolean admin) {
			mAdmin = admin;
		}

		public boolean isAdmin() {
			return mAdmin;
		}

		@NonNull
		public Rights setAdmin(boolean admin) {
			// Rights objects never change; this returns a new one, which must then be passed to
			// setRights.
			return new Rights(admin);
		}
	}

	/** The address as the user knows it (a number or SIP URI). */
	@Nullable public String genericUri;
	@Nullable public String displayName;
	@Nullable public ContactId contactId;
	/** The quick dial item the address belongs to, if any. */
	@Nullable public String quickDialRecordId;

	@Nullable private String mCurrentTransportUri;
	@NonNull private Rights mRights = new Rights(false);
	@NonNull private final Map<String, String> mAttributes = new HashMap<>();

	public StreamParty() {
	}

	public StreamParty(@Nullable String uri) {
		genericUri = uri;
		mCurrentTransportUri = uri;
	}

	/** The address that messages and calls go to now. */
	@Nullable
	public String getCurrentTransportUri() {
		return mCurrentTransportUri;
	}

	public void setCurrentTransportUri(@Nullable String uri) {
		mCurrentTransportUri = uri;
		// genericUri is filled only while unset, so it keeps the first address the party was known
		// by.
		if (genericUri == null) genericUri = uri;
	}

	@NonNull
	public Rights getRights() {
		return mRights;
	}

	public void setRights(@NonNull Rights rights) {
		mRights = rights;
	}

	@Nullable
	public String getAttribute(@NonNull String name) {
		return mAttributes.get(name);
	}

	public void setAttribute(@NonNull String name, @Nullable String value) {
		if (value == null) {
			mAttributes.remove(name);
		} else {
			mAttributes.put(name, value);
		}
	}

	/**
	 * Looks the address up in the contacts, filling in the id and display name of the contact it matched.
	 *
	 * @param accountId the account whose numbering the address is in, or null for the default account.
	 */
	public void match(@Nullable String accountId) {
		Instance.Contacts.match(this);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Equality depends on Contacts.sameAddress, not on plain string equality of the transport
		// URIs.
		return o instanceof StreamParty && Instance.Contacts.sameAddress(mCurrentTransportUri, ((StreamParty) o).mCurrentTransportUri);
	}

	@Override
	public int hashCode() {
		// Must agree with equals: addresses that sameAddress treats as equal have to normalize to
		// the same string.
		return Instance.Contacts.normalize(mCurrentTransportUri).hashCode();
	}
}
