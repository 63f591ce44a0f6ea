/*
 * Holds one contact's names, organisation fields, photo files, ringtones and typed entries. It is
 * built either from a libSoftphone contact dictionary or as a fake contact carrying just a display
 * name and one number. Dictionary text is wrapped with bidi marks for the default display locale,
 * and items of contactEntries are sorted by type into the phone, email and URL lists. The static
 * from and create methods choose the source: a ContactId is looked up through Instance.Contacts,
 * and otherwise intent extras or a StreamParty match supply the fake data.
 */
package cz.dorvezo.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class Contact
{
	/**
	 * Bundle keys read by from(Bundle): a parcelable ContactId under contact or, without one, a
	 * display name and an optional URI for a fake contact.
	 */
	public static final String INTENT_EXTRA_DISPLAY_NAME = "displayName";
	public static final String INTENT_EXTRA_URI = "uri";
	public static final String INTENT_EXTRA_CONTACT = "contact";

	public static final String SORT_KEY = "sortKey";
	public static final String SECTION_NAME = "sectionName";

	private static final Log LOG = new Log(Contact.class);

	/**
	 * One addressable item of a contact, such as a number, email or URL. The short constructors
	 * set cUri equal to uri, and parseEntries falls back to uri when the dictionary has no curi.
	 */
	public static class Entry
	{

		/**
		 * An ID of the original phone from the libSoftphone
		 */
		public @NonNull
		String entryId;

		/**
		 * A simplified URI of the phone
		 */
		public @NonNull
		String uri;

		/**
		 * An original URI of the phone from the libSoftphone
		 */
		public @NonNull
		String cUri;

		public @Nullable
		String label;

		public Entry(@NonNull Entry source)
		{
			this(source.entryId, source.uri, source.cUri, source.label);
		}

		public Entry(@NonNull String entryId, @NonNull String uri)
		{
			this(entryId, uri, uri, null);
		}

		public Entry(@NonNull String entryId, @NonNull String uri, @Nullable String label)
		{
			this(entryId, uri, uri, label);
		}

		public Entry(@NonNull String entryId, @NonNull String uri, @NonNull String cUri,
				@Nullable String label)
		{
			this.entryId = entryId;
			this.uri = uri;
			this.cUri = cUri;
			this.label = label;
		}
	}

	//region INTERNAL DATA
	////////////////////////////////////////////////////////////////////////////////////////////////

	private final ArrayList<Entry> mPhones = new ArrayList<>();
	private final ArrayList<Entry> mSipAddresses = new ArrayList<>();
	private final ArrayList<Entry> mEmails = new ArrayList<>();
	private final ArrayList<Entry> mUrls = new ArrayList<>();
	private @NonNull String mDisplayName;
	private @NonNull String mFirstName;
	private @NonNull String mMiddleName;
	private @NonNull String mLastName;
	private @NonNull String mNickName;
	private @Nullable String mCompany;
	private @Nullable String mJobTitle;
	private @Nullable String mDepartment;
	private @NonNull
	String mFirstSortChar;
	private @Nullable String mBirthday;
	private @Nullable String mAddress;
	private @Nullable String mNotes;
	private @Nullable String mRingtone;
	/**
	 * Dictionary from the __aux key; it is the only source of the app ringtone.
	 */
	private @Nullable Json.Dict mAuxiliary;
	private @Nullable String mAppRingtone;
	private @Nullable ContactId mContactId;
	private @Nullable File mPhotoPath;
	private @Nullable File mLargePhotoPath;

	//endregion
	////////////////////////////////////////////////////////////////////////////////////////////////

	public Contact(@NonNull Json.Dict data)
	{
		// Display, first, middle and last names default to empty text when missing. The other
		// optional fields are read without a default.
		mDisplayName = getLocaleText(Types.asString(data.get("displayName"), ""));
		mFirstName = getLocaleText(Types.asString(data.get("fname"), ""));
		mMiddleName = getLocaleText(Types.asString(data.get("mname"), ""));
		mLastName = getLocaleText(Types.asString(data.get("lname"), ""));
		mNickName = getLocaleText(Types.asString(data.get("nick")));
		mCompany = getLocaleText(Types.asString(data.get("company")));
		mJobTitle = getLocaleText(Types.asString(data.get("jobTitle")));
		mDepartment = getLocaleText(Types.asString(data.get("departmentName")));
		mFirstSortChar = Types.asString(data.get("sortKey"), "");
		mBirthday = getLocaleText(Types.asString(data.get("birthday")));
		mAddress = getLocaleText(getAddress(data));
		mNotes = getLocaleText(Types.asString(data.get("notes")));
		// The top-level X-Android-Ringtone becomes the ringtone, and the same key inside __aux
		// becomes the app ringtone.
		mRingtone = Types.asString(data.get("X-Android-Ringtone"));
		final Json aux = data.get("__aux");
		mAuxiliary = aux != null ? aux.asDict() : null;
		mAppRingtone = mAuxiliary != null ? Types.asString(mAuxiliary.get("X-Android-Ringtone")) : null;
		// A dictionary without a usable id still yields a Contact, but it counts as fake and gets
		// no photo paths.
		mContactId = ContactId.from(data);

		if (mContactId == null)
		{
			LOG.fail("Trying to create a Contact with invalid contact id?");
		}
		else
		{
			final String avatar = Types.asString(data.get("avatar"));
			if(!TextUtils.isEmpty(avatar))
				mPhotoPath = Instance.Contacts.getAvatarPath(mContactId.source, avatar);
			final String largeAvatar = Types.asString(data.get("largeAvatar"));
			// Without a large avatar, the large photo reuses the small one's path, which stays
			// null when there is no avatar either.
			if(!TextUtils.isEmpty(largeAvatar))
				mLargePhotoPath = Instance.Contacts.getAvatarPath(mContactId.source, largeAvatar);
			else
				mLargePhotoPath = mPhotoPath;
		}

		parseEntries(data);
	}

	private @Nullable
	String getAddress(@NonNull Json.Dict data)
	{
		// Joins street, city, state and country in that order, one per line, skipping missing
		// parts. All four missing gives null.
		final String[] addressParts = new String[4];
		addressParts[0] = Types.asString(data.get("street"));
		addressParts[1] = Types.asString(data.get("city"));
		addressParts[2] = Types.asString(data.get("state"));
		addressParts[3] = Types.asString(data.get("country"));

		// Present parts are counted first so the join loop can tell which part is last and add no
		// trailing newline.
		int length = 0;
		for (String addressPart : addressParts)
		{
			length += addressPart == null ? 0 : 1;
		}
		if (length == 0)
			return null;

		StringBuilder stringBuilder = new StringBuilder();
		for (String addressPart : addressParts)
		{
			if (addressPart == null)
				continue;
			stringBuilder.append(addressPart);
			// Worked example: street "Main 1" and country "CZ" give length 2. After "Main 1" it
			// drops to 1 and a newline is added; after "CZ" it drops to 0 and none is added,
			// giving "Main 1\nCZ".
			if (--length > 0)
				stringBuilder.append("\n");
		}

		return stringBuilder.toString();
	}

	private Contact(@NonNull String sourceText)
	{
		this(sourceText, null);
	}

	/**
	 * Fake contact: the display name stays unwrapped and there is no contact id. Its single phone
	 * entry has a null entry id, and its text is the uri when one is given, otherwise the display
	 * name, bidi-wrapped.
	 */
	private Contact(@NonNull String sourceText, @Nullable String uri)
	{
		mDisplayName = sourceText;
		mFirstName = "";
		mMiddleName = "";
		mLastName = "";
		mNickName = "";
		mFirstSortChar = "";
		sourceText = uri != null ? uri : sourceText;
		sourceText = getLocaleText(sourceText);
		mPhones.add(new Entry(null, sourceText));
	}

	/**
	 * Wraps text in Unicode direction marks when its direction, taken as right-to-left if it holds
	 * any RTL character, differs from the default display locale's. This keeps the text in its own
	 * order inside the surrounding layout.
	 */
	private String getLocaleText(String source)
	{
		return BidiFormatter.getInstance(LocaleUtil.getDefaultDisplayLocale())
				.unicodeWrap(source, TextDirectionHeuristicsCompat.ANYRTL_LTR);
	}

	public Entry getPhoneEntryForId(String entryId)
	{
		for (Entry phone : mPhones)
		{
			// TextUtils.equals treats two nulls as equal, so a null id finds a fake contact's
			// single entry.
			if (TextUtils.equals(phone.entryId, entryId))
				return phone;
		}
		return null;
	}

	private void parseEntries(@NonNull Json.Dict data)
	{
		// A missing contactEntries value leaves all entry lists empty.
		final Json.Array entries = Types.asArray(data.get("contactEntries"));
		if (entries == null)
			return;

		for (Object entryObject : entries)
		{
			final Json.Dict entry = ((Json) entryObject).asDict();
			if (entry == null)
				continue;
			final String entryId = Types.asString(entry.get("entryId"));
			final String uri = getLocaleText(Types.asString(entry.get("uri")));
			final String type = Types.asString(entry.get("type"));

			// Items without a uri or type are skipped. cUri falls back to the uri.
			if (uri == null || type == null)
				continue;

			final String cUri = getLocaleText(Types.asString(entry.get("curi"), uri));
			final String label = getLocaleText(Types.asString(entry.get("label")));
			final Entry newEntry = new Entry(entryId, uri, cUri, label);

			// Types are compared case-insensitively; tel and sip both go to the phone list, and
			// any other type is dropped.
			if (type.equalsIgnoreCase("tel") || type.equalsIgnoreCase("sip"))
			{
				mPhones.add(newEntry);
			}
			else if (type.equalsIgnoreCase("email"))
			{
				mEmails.add(newEntry);
			}
			else if (type.equalsIgnoreCase("url"))
			{
				mUrls.add(newEntry);
			}
		}
	}

	//region CONSTRUCTION
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Construct a {@link Contact} from Android {@link Intent}
	 *
	 * @return Constructed {@link Contact} or NULL, in case of a failure
	 */
	@Nullable
	public static Contact from(@NonNull Intent intent)
	{
		return from(intent.getExtras());
	}

	/**
	 * @return Constructed {@link Contact} or NULL, in case of a failure
	 */
	@Nullable
	public static Contact from(@Nullable Bundle bundle)
	{
		if (bundle == null)
		{
			LOG.error("Bundle is null");
			return null;
		}

		// With a ContactId, the contact must exist in Instance.Contacts, otherwise null is
		// returned. Without one, a fake contact is built, which requires the display name extra.
		ContactId contactId = (ContactId) bundle.getParcelable(INTENT_EXTRA_CONTACT);
		if (contactId == null)
		{
			// no contact id, try to create fake contact
			String displayName = bundle.getString(INTENT_EXTRA_DISPLAY_NAME);
			if (displayName == null)
			{
				LOG.error("Missing display name");
				return null;
			}

			return new Contact(displayName, bundle.getString(INTENT_EXTRA_URI));
		}

		Json.Dict contact = Instance.Contacts.get(contactId);
		if (contact == null)
		{
			LOG.error("Contact [%s] not found", contactId);
			return null;
		}

		return new Contact(contact);
	}

	public static Contact create(@Nullable String phoneNumber)
	{
		// Resolves a dialled number through StreamParty against the default account, then builds
		// the Contact from the matched id, display name and generic URI.
		StreamParty streamParty = new StreamParty(phoneNumber);
		streamParty.match(Instance.Registration.getDefaultAccountId());
		return create(streamParty.contactId, streamParty.displayName, streamParty.genericUri);
	}

	public static Contact create(@Nullable ContactId contactId, @NonNull String displayName, @Nullable String uri)
	{
		// When an id is given but the lookup fails, the fallback fake contact uses only the
		// display name and ignores uri. Without an id, the uri, if any, becomes the single phone
		// entry.
		if (contactId != null)
		{
			final Json.Dict contact = Instance.Contacts.get(contactId);
			if (contact == null)
				return new Contact(displayName);
			return new Contact(contact);
		}
		return uri == null ? new Contact(displayName) : new Contact(displayName, uri);
	}

	//endregion
	////////////////////////////////////////////////////////////////////////////////////////////////

	public boolean isFake()
	{
		// A contact is fake when it has no ContactId: it was built from intent extras, a bare
		// display name, a failed lookup, or a dictionary without a valid id.
		return mContactId == null;
	}

	@Nullable
	public Entry getFirstPhone()
	{
		if (mPhones.isEmpty())
			return null;

		return mPhones.get(0);
	}

	@Override
	public int hashCode()
	{
		final Entry firstPhone = getFirstPhone();
		// Hashes the first phone's displayed uri, or the display name when there are no phones, so
		// contacts with the same first number hash alike.
		final String phone = firstPhone == null ? getDisplayName() : firstPhone.uri;
		return phone.hashCode();
	}

	//region GETTERS
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Nullable
	public String getAppRingtone()
	{
		return mAppRingtone;
	}

	@Nullable
	public String getRingtone()
	{
		return mRingtone;
	}

	@Nullable
	public ContactId getContactId()
	{
		return mContactId;
	}

	@NonNull
	public String getFirstSortChar()
	{
		return mFirstSortChar;
	}

	@NonNull
	public String getDisplayName()
	{
		return mDisplayName;
	}

	@NonNull
	public String getFirstName()
	{
		return mFirstName;
	}

	@NonNull
	public String getMiddleName()
	{
		return mMiddleName;
	}

	@NonNull
	public String getLastName()
	{
		return mLastName;
	}

	@NonNull
	public String getNickName()
	{
		return mNickName;
	}

	@Nullable
	public String getCompany()
	{
		return mCompany;
	}

	@Nullable
	public String getJobTitle()
	{
		return mJobTitle;
	}

	@Nullable
	public String getDepartment()
	{
		return mDepartment;
	}

	@Nullable
	public File getPhotoPath()
	{
		return mPhotoPath;
	}

	@Nullable
	public File getLargePhotoPath()
	{
		return mLargePhotoPath;
	}

	@Nullable
	public String getBirthday()
	{
		return mBirthday;
	}

	@Nullable
	public String getAddress()
	{
		return mAddress;
	}

	@Nullable
	public String getNotes()
	{
		return mNotes;
	}

	public ArrayList<Entry> getPhones()
	{
		// Returns the live list, not a copy, so a caller's changes alter this contact.
		return mPhones;
	}

	public ArrayList<Entry> getSipAddresses()
	{
		return mSipAddresses;
	}

	public ArrayList<Entry> getEmails()
	{
		return mEmails;
	}

	public ArrayList<Entry> getUrls()
	{
		return mUrls;
	}

	//endregion
	////////////////////////////////////////////////////////////////////////////////////////////////
}
