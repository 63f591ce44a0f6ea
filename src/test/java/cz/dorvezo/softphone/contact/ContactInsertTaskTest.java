/*
 * Checks that an address-book sync adds app data rows, under the app's own MIME type, only for
 * device contacts that have a number. Each row sits on that contact's aggregate and carries the
 * number and an "app call" label. Of the two device contacts, only one has a number, so exactly
 * one row is expected. AsyncTasks are forced to run inline and the authenticator is called
 * directly, so the app's account exists before the sync. The settings switch then has to remove
 * the account and its rows, and restore both.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.contact.AddressBookProvider;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContactInsertTaskTest {
	@Test
	public void deviceContactsWithNumbersGetLinkedAppRows() {
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		AddressBookProvider.install();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// addContact returns the raw contact id, which is used below to read the aggregate
		// CONTACT_ID that the app row must share.
		long alice = AddressBookProvider.addContact(resolver, "Alice Brown", "+420601111222");
		// A contact without a number must get no app row; this keeps the expected count at one.
		AddressBookProvider.addContact(resolver, "No Number");
		Xml.parse("<provisioning><accounts><account><username>100</username><host>127.0.0.1</host></account></accounts>"
				+ "</provisioning>").save(app.getProvisioningFile());
		Application.start();
		// Running each AsyncTask on the calling thread lets the sync finish within the single
		// idle() that follows.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Robolectric's AccountManager doesn't call authenticators: do what Android does for addAccount
		new AccountAuthenticatorService.Authenticator(app).addAccount(null, ContactInsertUtil.getAccountType(), null, null, null);

		Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
		shadowOf(Looper.getMainLooper()).idle();

		// The first cursor reads every app row by MIME type; the second reads Alice's raw contact,
		// which gives the contact id to compare against.
		try (Cursor rows = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.LABEL},
				ContactsContract.Data.MIMETYPE + "=?", new String[] {ContactInsertUtil.getMimeType()}, null);
				Cursor original = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts.CONTACT_ID},
						ContactsContract.RawContacts._ID + "=" + alice, null, null)) {
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			original.moveToFirst();
			// An equal CONTACT_ID shows the app row was joined to Alice's existing contact rather
			// than forming a contact of its own.
			assertEquals(original.getLong(0), rows.getLong(0));
			assertEquals("+420601111222", rows.getString(1));
			// The label is R.string.app_call formatted with the app name and the number, e.g. the
			// app name followed by "+420601111222".
			assertEquals(app.getString(R.string.app_call, app.getString(R.string.app_name),
					"+420601111222"), rows.getString(2));
		}

		// The settings' inject switch takes the app's account (with its rows) away, and brings it back
		AccountManager accounts = AccountManager.get(app);
		SoftphoneGuiContext.instance().injectAppContacts.set(false);
		// Moving the clock 10 s lets tasks that the setting change posts with a delay of up to
		// that long run too; idle() alone would run only tasks due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, accounts.getAccountsByType(ContactInsertUtil.getAccountType()).length);
		assertEquals(0, appRows(resolver));
		SoftphoneGuiContext.instance().injectAppContacts.set(true);
		// Turning injection back on is followed by the same direct authenticator call as in the
		// setup, so the account is recreated before the rows are counted.
		new AccountAuthenticatorService.Authenticator(app).addAccount(null, ContactInsertUtil.getAccountType(), null, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, accounts.getAccountsByType(ContactInsertUtil.getAccountType()).length);
		assertEquals(1, appRows(resolver));
	}

	/**
	 * Counts every Data row with the app's MIME type, for any contact, and closes the cursor
	 * before returning.
	 */
	private static int appRows(ContentResolver resolver) {
		try (Cursor rows = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.MIMETYPE + "=?",
				new String[] {ContactInsertUtil.getMimeType()}, null)) {
			return rows.getCount();
		}
	}
}
