package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Where contacts come from: the device's address book or a directory that an account names.
 */
public enum ContactSource {
	/**
	 * Ids are the values stored and provisioned, so renaming one orphans data already written
	 * under the old id.
	 */
	ADDRESS_BOOK("addressBook", "Address book"),
	BROADSOFT("broadsoft", "BroadSoft"),
	DAV("dav", "CardDAV"),
	WEB_SERVICE("webService", "Web service"),
	OFFICE365("office365", "Office 365"),
	GOOGLE("google", "Google"),
	MOCKUP("mockup", "Mockup");

	/** The id that contacts, settings and provisioning write. */
	@NonNull public final String id;
	@NonNull private final String mLabel;

	ContactSource(@NonNull String id, @NonNull String label) {
		this.id = id;
		mLabel = label;
	}

	@NonNull
	public String getLabel() {
		return mLabel;
	}

	/** The source with that id, or null. */
	@Nullable
	public static ContactSource from(@Nullable String id) {
		// A null or unknown id matches nothing, because equals(null) is false.
		for (ContactSource source : values()) {
			if (source.id.equals(id)) return source;
		}
		return null;
	}
}
