/*
 * Runs a contact search for a dialpad query and shows one row per phone number of each contact
 * found, highlighting the matched parts of names and numbers. setContactQuery clears both
 * collections, queries the contact index, keeps each match in a map keyed by document id, and
 * expands every found contact into phone items. onBindViewHolder then joins each item back to its
 * match by the contact's id. Avatars come back through an image loader callback, and a row click
 * reports that row's phone number to the listener.
 */
package cz.dorvezo.softphone.keypad;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.index.IndexDocument;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Adapter which produces the views for the contacts found by the user searching the list via
 * text.
 */

public class T9ContactListAdapter extends RecyclerView.Adapter<T9ContactListAdapter.DataViewHolder> {

	/* One phone number of a found contact. */
	private class ContactPhoneItem {
		public Contact mContact;
		public String phoneNumber;
		public String entryId;
	}

	private static final Log LOG = new Log(T9ContactListAdapter.class);
	/**
	 * Upper bound on index matches per query; a contact with several numbers can still produce
	 * more rows than this.
	 */
	private static final int MAX_SEARCH_RESULTS = 40;

	private ArrayList<ContactPhoneItem> mContacts = new ArrayList<>();
	/**
	 * Matches of the current query, keyed by index document id, which is also the id part of the
	 * contact's ContactId.
	 */
	HashMap<String , IndexMatch> matchesMap = new HashMap<>();

	T9ContactsControl.T9ContactsControlListener mListener;
	private String mQueryString;
	private ImageLoader mImageLoader;

	/**
	 * Span objects are created once and reused across bindings; highlightMatches picks them by
	 * match index modulo this size.
	 */
	private static final int CACHED_SPANNED_OBJECTS = 10;
	private ForegroundColorSpan[] mForegroundColorSpans = new ForegroundColorSpan[CACHED_SPANNED_OBJECTS];
	private StyleSpan[] mStyleSpans = new StyleSpan[CACHED_SPANNED_OBJECTS];

	public T9ContactListAdapter() {
		super();

		for (int i = 0; i < CACHED_SPANNED_OBJECTS; i++) {
			mForegroundColorSpans[i] = new ForegroundColorSpan(0xff0000ff);
			mStyleSpans[i] = new StyleSpan(Typeface.BOLD_ITALIC);
		}
	}

	@Override
	public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.t9_contact_list_item, parent, false);

		return new DataViewHolder(view);
	}

	private void loadContactPhoto(final ContactId id,
	                              final ImageView avatar,
	                              final String contactDisplayName,
	                              final StreamParty party) {
		if (id != null && mImageLoader != null) {
			// The tag marks which contact the view currently shows, so a late callback for a
			// recycled view is dropped below.
			avatar.setTag(id);
			mImageLoader.loadContactAvatar(id, false, bitmap -> {
				// This is a reference comparison, so only the same ContactId object that was set
				// as the tag counts as current.
				if (avatar.getTag() != id) return;
				Drawable drawable = AvatarDrawable.getDrawableFromBitmap(bitmap, contactDisplayName,
					party.getCurrentTransportUri());
				avatar.setImageDrawable(drawable);
			});
		}
	}

	@Override
	public void onBindViewHolder(DataViewHolder holder, int position) {
		final ContactPhoneItem item = getItem(position);

		// A row whose contact has no match for the current query keeps whatever the recycled view
		// already showed.
		IndexMatch match = matchesMap.get(item.mContact.getContactId().id);
		if (match == null) return;

		holder.mContactNameView.setText(item.mContact.getDisplayName());
		// The avatar and tag are reset first so a recycled row shows no photo from its previous
		// contact while the new one loads.
		holder.mContactImage.setImageResource(R.drawable.avatar);
		holder.mContactImage.setTag(null);
		holder.mPhoneNumberView.setText(item.phoneNumber);
		holder.mContactNameView.setVisibility(View.VISIBLE);
		holder.mContactImage.setVisibility(View.VISIBLE);

		StreamParty party = new StreamParty();
		// Each item comes from one of its contact's phone entries, so index 0 exists; its uri is
		// used to build the avatar drawable.
		party.setCurrentTransportUri(item.mContact.getPhones().get(0).uri);

		if(item.mContact.getContactId() != null) {
			loadContactPhoto(item.mContact.getContactId(), holder.mContactImage, item.mContact.getDisplayName(), party);
		}

		if(match.contactNameMatches != null) {
			if(match.contactNameMatches.length > 0) {
				holder.mContactNameView.setText(highlightMatches(match.contactNameMatches, item.mContact.getDisplayName(), mQueryString));
			}
		}

		// The number is stored on the view's tag, so at click time the listener reads the number
		// of whatever row the view is then bound to.
		holder.mMainView.setTag(item.phoneNumber);
		holder.mMainView.setOnClickListener(v -> {
			if(mListener != null) {
				mListener.onNumberSelected(v.getTag().toString());
			}
		});

		if(match.contactEntryMatches != null) {
			if(item.entryId != null) {
				if(match.contactEntryMatches.containsKey(item.entryId) == true) {
					// contactEntryMatches maps an entry id to an array of offsets into that
					// entry's number; the offsets are copied into an Integer[] for
					// highlightMatches.
					Json.Array matchJson = match.contactEntryMatches.get(item.entryId).asArray();
					if(matchJson != null) {
						Integer[] contactEntryMatches = new Integer[matchJson.size()];
						for(int i = 0; i < matchJson.size(); i++) {
							contactEntryMatches[i] = matchJson.get(i).asInt();
						}

						holder.mPhoneNumberView.setText(highlightMatches(contactEntryMatches, item.phoneNumber, mQueryString));
					}
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return mContacts.size();
	}

	public ArrayList<ContactPhoneItem> getContacts() {
		return mContacts;
	}

	public void setListener(T9ContactsControl.T9ContactsControlListener listener) {
		this.mListener = listener;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.mImageLoader = imageLoader;
	}

	/**
	 * An empty or null query only clears the list. Otherwise a single Or query combines a prefix
	 * match on the t9 field with a substring wildcard on contactEntries; for example, query 52
	 * becomes prefix 52 or pattern *52*.
	 */
	public void setContactQuery(String queryString) {
		  mQueryString = queryString;

		  matchesMap.clear();
		  mContacts.clear();

		  if(TextUtils.isEmpty(mQueryString)) {
		  	notifyDataSetChanged();
		  	return;
		  }

		  IndexQuery.Or contactQueries = new IndexQuery.Or();
		  contactQueries.add(new IndexQuery.Prefix("t9", queryString));
		  contactQueries.add(new IndexQuery.Wildcard("contactEntries", "*"+ queryString + "*"));

		  IndexMatch[] contactMatches = Instance.Contacts.search(contactQueries, MAX_SEARCH_RESULTS,
		      true, queryString);

		  if(contactMatches.length > 0) {
		  	for(IndexMatch match : contactMatches) {
		  		String id = match.document.id;

				  IndexDocument.Field sourceField = match.document.fields.get("source");
				  // Results without a source field are skipped, because the contact source is
				  // needed to build the ContactId.
				  if (sourceField == null) {
				  	LOG.error("Got null source field in search results!");
				  	continue;
				  }
		  		String referenceContactSource = sourceField.value;

		  		matchesMap.put(match.document.id, match);

		  		Json.Dict contactDict = Instance.Contacts.get(new ContactId(ContactSource.from(referenceContactSource), id));
			    // If a match's contact cannot be loaded, its map entry stays but no rows are
			    // added.
			    if(contactDict != null) {
			      addContact(new Contact(contactDict));
			    }
		    }
		  }

		  notifyDataSetChanged();
	}

	private void addContact(Contact contact) {
		for (Contact.Entry entry : contact.getPhones()) {
			T9ContactListAdapter.ContactPhoneItem cpi = new T9ContactListAdapter.ContactPhoneItem();
			cpi.mContact = contact;
			cpi.phoneNumber = entry.uri;
			cpi.entryId = entry.entryId;
			mContacts.add(cpi);
		}
	}

	public ContactPhoneItem getItem(int position) {
		return mContacts.get(position);
	}

	/**
	 * Each offset starts a span as long as the query: offset 3 with query 52 styles characters 3
	 * to 5, end exclusive. Spans are reused by index modulo ten, and setting a span that is
	 * already attached to this builder moves it, so offsets 0 and 10 share one span object.
	 */
	private SpannableStringBuilder highlightMatches(Integer[] matches, String source, String queryString) {

		SpannableStringBuilder wordToSpan = new SpannableStringBuilder(source);
		for (int i = 0; i < matches.length; i++) {
			int location = matches[i];
			int length = location + queryString.length();
			try {
				wordToSpan.setSpan(mStyleSpans[i % CACHED_SPANNED_OBJECTS], location, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				wordToSpan.setSpan(mForegroundColorSpans[i % CACHED_SPANNED_OBJECTS], location, length,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (IndexOutOfBoundsException  ae) {
				// Matches that do not fit into the text are not highlighted
			}
		}

		return wordToSpan;
	}


	public class DataViewHolder extends RecyclerView.ViewHolder {

	  private View mMainView;
		private TextView mContactNameView;
		private ImageView mContactImage;
		private TextView mPhoneNumberView;

		public DataViewHolder(View itemView) {

			super(itemView);
			mMainView = itemView.findViewById(R.id.t9_list_item);
			mContactNameView = (TextView) itemView.findViewById(R.id.contact_name);
			mContactImage = (ImageView) itemView.findViewById(R.id.contact_icon);
			mPhoneNumberView = (TextView) itemView.findViewById(R.id.contact_phone);
		}
	}
}
