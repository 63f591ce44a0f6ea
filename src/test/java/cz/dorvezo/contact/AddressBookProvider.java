/*
 * Keeps its rows in an in-memory SQLite database that onCreate builds. target maps each path to a
 * table or view, and query, insert and delete all route through it. A raw contact's contact_id
 * starts as its own id on insert, and a keep-together update moves it into another raw contact's
 * contact; the contacts view groups by that id. Deleting raw contacts removes their data rows
 * first. A listener on the account manager, registered without an immediate call, deletes the raw
 * contacts of account types that are no longer present. Tests fill it through a resolver with
 * addContact.
 */
package cz.dorvezo.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stands in, in tests, for the device's contacts provider (Robolectric has none): raw contacts, their data rows and
 * aggregation exceptions in an in-memory database, with the contacts, data and phones views that ContactsContract
 * names. A raw contact is a contact of its own until an exception keeps it together with another.
 */
public class AddressBookProvider extends ContentProvider {
	/**
	 * Created in onCreate and kept for the provider's life, so each install starts with empty
	 * tables.
	 */
	private SQLiteDatabase mDb;

	/** Registers a new, empty address book for the contacts authority. */
	public static void install() {
		Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
	}

	/** Adds a device contact with its name and phone numbers; returns its raw contact id. */
	public static long addContact(ContentResolver resolver, String name, String... numbers) {
		// Empty values are enough: insert adds the row and sets its contact_id to its own id, so
		// the new raw contact is a contact on its own.
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		// Each number becomes its own mobile phone row; with no numbers the contact has only its
		// name row, and contacts_view reports has_phone_number 0.
		for (String number : numbers) {
			values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
			values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		return raw;
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT,"
				+ " account_name TEXT, sync1 TEXT)");
		// StructuredName.DISPLAY_NAME and Phone.NUMBER are the platform's data1 column and
		// Phone.TYPE is data2, so those columns are enough for addContact's rows.
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data10 TEXT)");
		// Adds each data row's contact_id, which contacts_view and callers filtering by contact
		// need.
		mDb.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id FROM data"
				+ " JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
		// One row per contact_id. display_name is the first name row among all the contact's raw
		// contacts, and has_phone_number is 1 if any of them has a phone row. Example: raw
		// contacts 1 and 2 joined into contact 2, with the phone on raw contact 1, give one row
		// with _id 2 and has_phone_number 1.
		mDb.execSQL("CREATE VIEW contacts_view AS SELECT contact_id AS _id, (SELECT data1 FROM data_view d WHERE"
				+ " d.contact_id = r.contact_id AND d.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
				+ "' LIMIT 1) AS display_name, EXISTS (SELECT 1 FROM data_view d WHERE d.contact_id = r.contact_id AND d.mimetype = '"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r GROUP BY contact_id");
		// As the device's provider does: an account's rows go with the account
		AccountManager.get(getContext()).addOnAccountsUpdatedListener(accounts -> {
			// Targets rows with an account whose type matches none of the present accounts. With
			// one account of type A, the condition is "account_type IS NOT NULL AND account_type
			// <> 'A'"; rows without an account stay, and only the type is compared, not the
			// account name.
			StringBuilder gone = new StringBuilder("account_type IS NOT NULL");
			for (Account account : accounts) gone.append(" AND account_type <> '").append(account.type).append('\'');
			// Goes through this provider's delete so that the data rows of the removed raw
			// contacts go too.
			delete(ContactsContract.RawContacts.CONTENT_URI, gone.toString(), null);
		}, null, false);
		return true;
	}

	/** The table or view the URI names, with the condition it adds. */
	private String[] target(Uri uri, boolean read) {
		// The whole path must match exactly, so a URI with an appended id, such as
		// /raw_contacts/5, throws.
		String path = uri.getPath();
		if (path.equals("/contacts")) return new String[] {"contacts_view", null};
		if (path.equals("/raw_contacts")) return new String[] {"raw_contacts", null};
		// Reads use the view to get contact_id; writes need the base table because an SQLite view
		// without triggers can't be written.
		if (path.equals("/data")) return new String[] {read ? "data_view" : "data", null};
		// The phones path is data_view narrowed to phone rows by an extra condition, which where
		// joins to the caller's selection.
		if (path.equals("/data/phones")) return new String[] {"data_view", "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"};
		if (path.equals("/aggregation_exceptions")) return new String[] {"aggregation_exceptions", null};
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * Example: selection "a = ? OR b = ?" with condition "mimetype = 'x'" gives "(a = ? OR b = ?)
	 * AND mimetype = 'x'". The parentheses keep the caller's OR from escaping the condition. If
	 * either part is null, the other is used alone.
	 */
	private static String where(String selection, String condition) {
		if (condition == null) return selection;
		return selection == null ? condition : "(" + selection + ") AND " + condition;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] target = target(uri, true);
		// No grouping or having; the caller's projection, arguments and order pass through
		// unchanged.
		return mDb.query(target[0], projection, where(selection, target[1]), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = target(uri, false)[0];
		// The "_id" null column hack lets addContact's empty values still insert a row.
		long id = mDb.insert(table, "_id", values);
		// Every new raw contact becomes its own contact until a keep-together update joins it to
		// another.
		if (table.equals("raw_contacts")) mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
		// The request URI with the new id appended; addContact reads the id back with parseId.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only aggregation exceptions accept updates, and the selection is not used.
		if (!target(uri, false)[0].equals("aggregation_exceptions")) throw new UnsupportedOperationException(uri.toString());
		// Other exception types change nothing and report 0 rows.
		if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE) != ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) return 0;
		// Raw contact 1 joins raw contact 2's contact. Example: raw 3 in contact 3 and raw 5 in
		// contact 5 leave raw 3 with contact_id 5, and contact 3 drops out of contacts_view unless
		// other raw contacts still carry that id.
		mDb.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
				new Object[] {values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2),
						values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1)});
		// Reports one row even when neither id exists.
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = target(uri, false)[0];
		// Data rows go first because the subquery finds them through raw_contacts rows that must
		// still exist; the same selection and arguments pick the raw contacts in both statements.
		if (table.equals("raw_contacts")) {
			mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs);
		}
		return mDb.delete(table, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME types are reported for any URI.
		return null;
	}
}
