package cz.dorvezo.libsoftphone.internal;

import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Helpers on the device's address book.
 */
public final class ContactsUtil {
	private ContactsUtil() {
	}

	/** The lookup URI of the address book contact with that id (as notifications name people), or null. */
	@Nullable
	public static String getLookupUri(@NonNull String contactId) {
		try {
			// The id is appended to the contacts URI, and the lookup resolves that into a lookup
			// URI.
			Uri uri = ContactsContract.Contacts.getLookupUri(AndroidUtil.getApplicationContext().getContentResolver(),
					Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
			return uri == null ? null : uri.toString();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
