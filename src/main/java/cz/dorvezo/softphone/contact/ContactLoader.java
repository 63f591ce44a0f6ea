package cz.dorvezo.softphone.contact;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.index.IndexDocument;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the contacts of the selected {@link ContactFilter} that match the search text, sorted by name, and tells its
 * listener each time they are loaded again.
 */
public class ContactLoader implements Listeners.OnContactsChanged {
	public interface Listener {
		void onContactsLoaded();
	}

	/** One contact of the list. */
	public static class Item {
		@NonNull public final Contact contact;

		Item(@NonNull Contact contact) {
			this.contact = contact;
		}
	}

	@NonNull private final List<Item> mItems = new ArrayList<>();
	@Nullable private ContactFilter mFilter;
	/**
	 * Kept trimmed and never null. Empty text matches every contact.
	 */
	@NonNull private String mSearch = "";
	/**
	 * 0 means no limit.
	 */
	private int mMaxResults;
	@Nullable private Listener mListener;

	public ContactLoader() {
		mFilter = ContactFilterHelper.getCurrentContactFilter();
		// Loads at once. No listener is set yet, so nobody is told of this first load.
		reloadContacts();
	}

	public void setListener(@Nullable Listener listener) {
		mListener = listener;
	}

	/** Shows the contacts of the filter the user picked, which the other contact lists then show too. */
	public void setGuiFilter(@NonNull ContactFilter filter) {
		mFilter = filter;
		ContactFilterHelper.setCurrentContactFilter(filter);
		reloadContacts();
	}

	/** Shows at most {@code maxResultCount} contacts (0 for all) whose name or number contains the text. */
	public void searchContacts(@Nullable String text, int maxResultCount) {
		mSearch = text == null ? "" : text.trim();
		mMaxResults = maxResultCount;
		reloadContacts();
	}

	public void reloadContacts() {
		mItems.clear();
		// Smart contacts come as a whole list and are matched here. Other sources are searched
		// through the index with SourceQuery.
		if (mFilter != null && mFilter.isSmartContactFilter()) {
			for (Json.Dict contact : Instance.Contacts.Smart.list()) {
				// The limit counts matches, not scanned contacts.
				if (mMaxResults > 0 && mItems.size() >= mMaxResults) break;
				Contact smart = new Contact(contact);
				if (matches(smart)) mItems.add(new Item(smart));
			}
		} else if (mFilter != null && ContactFilterHelper.isFilterValid(mFilter)) {
			ContactSource source = mFilter.getUnderlyingContactSource();
			for (IndexMatch match : Instance.Contacts.search(new SourceQuery(source, mSearch), mMaxResults, false, mSearch)) {
				Json.Dict contact = Instance.Contacts.get(new ContactId(source, match.document.id));
				// Index hits whose contact is gone are skipped, so fewer than the limit may
				// remain.
				if (contact != null) mItems.add(new Item(new Contact(contact)));
			}
		}
		Collator collator = Collator.getInstance();
		// Sorting comes after limiting, so a limit keeps the first matches found, not the first by
		// name.
		mItems.sort((a, b) -> collator.compare(a.contact.getDisplayName(), b.contact.getDisplayName()));
		if (mListener != null) mListener.onContactsLoaded();
	}

	private boolean matches(@NonNull Contact contact) {
		StringBuilder numbers = new StringBuilder();
		// Numbers keep only digits and are joined by spaces, so a search never matches across two
		// numbers. For example, "+420 123" becomes "420123 ".
		for (Contact.Entry phone : contact.getPhones()) numbers.append(phone.uri.replaceAll("\\D", "")).append(' ');
		return matches(mSearch, contact.getDisplayName(), numbers.toString());
	}

	/** Whether the name contains the search text, or the numbers (digits only) contain its digits. */
	private static boolean matches(@NonNull String search, @NonNull String name, @NonNull String numbers) {
		// "jan" has no digits, so it can match only names. "602" matches a name containing "602"
		// or any number containing 602.
		String digits = search.replaceAll("\\D", "");
		return search.isEmpty() || name.toLowerCase(Locale.getDefault()).contains(search.toLowerCase(Locale.getDefault()))
				|| !digits.isEmpty() && numbers.contains(digits);
	}

	public int getCount() {
		return mItems.size();
	}

	@NonNull
	public Item getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public void onContactsChanged(@NonNull ContactSource source) {
		// Reference comparison: only events from the filter's own source reload.
		if (mFilter != null && source == mFilter.getUnderlyingContactSource()) reloadContacts();
	}

	/** The contacts of one source whose name contains the text or whose numbers contain its digits. */
	private static class SourceQuery extends IndexQuery {
		@NonNull private final String mSource;
		@NonNull private final String mText;

		SourceQuery(@NonNull ContactSource source, @NonNull String text) {
			mSource = source.id;
			mText = text;
		}

		@Override
		public boolean matches(@NonNull IndexDocument document) {
			return mSource.equals(value(document, "source"))
					&& ContactLoader.matches(mText, value(document, "name"), value(document, "contactEntries"));
		}

		@NonNull
		private static String value(@NonNull IndexDocument document, @NonNull String field) {
			IndexDocument.Field value = document.fields.get(field);
			// Missing and empty fields both read as empty text.
			return value == null || TextUtils.isEmpty(value.value) ? "" : value.value;
		}
	}
}
