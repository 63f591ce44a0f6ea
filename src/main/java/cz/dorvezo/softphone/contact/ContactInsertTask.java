/*
 * Copies the device's contacts that have phone numbers into raw contacts owned by the softphone
 * account, so each person gains softphone call entries. onPreExecute picks the account and reads
 * resource strings on the calling thread; doInBackground then deletes old softphone rows, inserts
 * fresh ones in batches and requests a contacts sync. A static slot guarded by sInstanceLock
 * allows one task at a time, and stays filled until MIN_NEXT_SYNC_DELAY_MILLIS after the task ends
 * or is cancelled, which limits how often syncs can start.
 */
package cz.dorvezo.softphone.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;

import java.util.ArrayList;

public class ContactInsertTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * How long the instance slot stays filled after a task ends, so any start within these 10
     * seconds is rejected.
     */
    private static final long MIN_NEXT_SYNC_DELAY_MILLIS = 10000;

    /**
     * The running or recently finished task; null means a new task may start. Read and written
     * only while holding sInstanceLock.
     */
    private static ContactInsertTask sInstance;
    private static final Object sInstanceLock = new Object();

    static {
        // Clears the slot when AndroidUtil reports a new application, so a slot left from an
        // earlier run does not block syncing.
        AndroidUtil.onNewApplication(() -> sInstance = null);
    }

    private static final Log LOG = new Log(ContactInsertTask.class);

    private static final String[] CONTACTS_PROJECTION = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME
    };

    private static final String[] PHONE_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
    };

    /**
     * Selects the phone data rows of one aggregate contact; the two placeholders take the phone
     * item type and the contact id.
     */
    private static final String PHONE_SELECTION =
            ContactsContract.Data.MIMETYPE + "=? AND " +
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                    "=?";

    /**
     * These three fields are filled in onPreExecute and used by every later step, so the
     * background work depends on that order.
     */
    private Account mSoftphoneAccount;
    private String mAppName;
    private String mAccountMimeType;

    private ContactInsertTask() {
    }

    @Override
    protected void onPreExecute() {
        AccountManager accountManager = AccountManager.get(AndroidUtil.getApplicationContext());

        Account[] accounts = accountManager.getAccountsByType(AndroidUtil.getString(
                R.string.softphone_account_type));

        // Without an account there is nowhere to write the rows; cancelling routes to onCancelled,
        // which still releases the instance slot after the delay.
        if (accounts.length == 0) {
            LOG.warning("No Softphone accounts found, returning.");
            cancel(true);
            return;
        }

        // always get the 1st account
        mSoftphoneAccount = accounts[0];
        mAppName = AndroidUtil.getString(R.string.app_name);
        mAccountMimeType = AndroidUtil.getString(R.string.softphone_profile_mime_type);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        LOG.debug("Starting sync");

        // Old rows are deleted first so the inserts below rebuild the softphone rows from the
        // current device contacts.
        deleteAllSoftphoneContacts(mSoftphoneAccount);
        addContactEntriesForAccount(mSoftphoneAccount);

        /*
          When done adding the contacts
          request sync
         */
        Bundle bundle =  new Bundle();
        // Asks for an expedited, manual sync of the softphone account for the contacts authority,
        // so it does not wait for the normal schedule.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED,true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        ContentResolver.requestSync(mSoftphoneAccount,
                ContactsContract.AUTHORITY, bundle);

        return true;
    }

    @Override
    protected void onPostExecute(@NonNull Boolean success) {
        LOG.debug("Contact insertion %s", success ? "finished successfully" : "failed");

        // The slot is released only after the delay, not at once, so a sync that just finished
        // cannot be started again right away.
        resetInstanceWithDelay();
    }

    @Override
    protected void onCancelled() {
        LOG.debug("Task was cancelled");

        resetInstanceWithDelay();
    }

    /**
     * Entry point: builds a task and runs it only if it wins the instance slot; otherwise the call
     * is logged and dropped.
     */
    public static void tryStartInsertTask() {
        ContactInsertTask task = new ContactInsertTask();
        if (!trySetInstance(task)) {
            LOG.debug("Cannot start insert task now, the last one has not been finished yet!");
        }
        else {
            task.execute();
        }
    }

    /**
     * Reports whether the slot is free; ContactInsertUtil checks this before it creates an account
     * or starts a task.
     */
    protected static boolean canStartSync() {
        synchronized (sInstanceLock) {
            return sInstance == null;
        }
    }

    /**
     * Check and set happen under one lock, so two callers can never both see the slot as empty and
     * both start a task.
     */
    private static boolean trySetInstance(@NonNull ContactInsertTask instance) {
        synchronized (sInstanceLock) {
            if (sInstance != null) {
                LOG.warning("Cannot set sInstance when its not null!");
                return false;
            }
            sInstance = instance;
            return true;
        }
    }

    private void resetInstanceWithDelay() {
        AndroidUtil.handler.postDelayed(
                () -> {
                    synchronized (sInstanceLock) {
                        // The identity check stops a delayed reset from an older task from
                        // clearing the slot after it was cleared and taken by a newer task.
                        if (sInstance == this) {
                            sInstance = null;
                        }
                    }
                },
                MIN_NEXT_SYNC_DELAY_MILLIS
        );
    }

    /**
     * Both deletes go in one batch: every raw contact of the softphone account type, then every
     * data row carrying the softphone mime type.
     */
    private void deleteAllSoftphoneContacts(@NonNull Account softphoneAccount) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // The sync adapter parameter makes the provider remove the rows for good instead of only
        // marking them deleted.
        ContentProviderOperation.Builder deleteRawContacts = ContentProviderOperation
                .newDelete(addCallerIsSyncAdapterParameter(
                        ContactsContract.RawContacts.CONTENT_URI
                ));

        deleteRawContacts.withSelection(ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
                new String[]{softphoneAccount.type});

        ops.add(deleteRawContacts.build());

        ContentProviderOperation.Builder deleteContactProfiles = ContentProviderOperation
                .newDelete(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                .withSelection(ContactsContract.Data.MIMETYPE + " =?",
                        new String[]{
                                getMimeType()
                        });
        ops.add(deleteContactProfiles.build());

        commitChanges(ops, getContentResolver());
    }

    /**
     * Returns the value read in onPreExecute, so it is null if called before that step.
     */
    private String getMimeType() {
        return mAccountMimeType;
    }

    private Context getContext() {
        return AndroidUtil.getApplicationContext();
    }

    private ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    /**
     * Walks every aggregate contact that has a phone number, loads its phone rows and queues an
     * insert for each contact not yet linked to the softphone account type.
     */
    private void addContactEntriesForAccount(@NonNull Account account) {
        ArrayList<ContentProviderOperation> contactsProviderOps = new ArrayList<>();

        ContentResolver contentResolver = getContext().getContentResolver();

        //query contacts from device and loop through them
        try (Cursor contactsCursor = contentResolver
                .query(ContactsContract.Contacts.CONTENT_URI,
                        CONTACTS_PROJECTION,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > 0",
                        null, null)) {

            if (contactsCursor != null && contactsCursor.getCount() > 0) {
                while (contactsCursor.moveToNext()) {

                    // Selection arguments for PHONE_SELECTION: the phone item type and this
                    // contact's _ID.
                    String[] params = {
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            contactsCursor.getString(contactsCursor
                                    .getColumnIndex(CONTACTS_PROJECTION[0]))
                    };

                    // query each phone number for the contact
                    //if theres phone numbers, proceed
                    try (Cursor phoneCursor = contentResolver
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    PHONE_PROJECTION,
                                    PHONE_SELECTION,
                                    params, null)) {

                        if (phoneCursor != null && phoneCursor.getCount() > 0) {

                            String _id = contactsCursor.getString(contactsCursor
                                    .getColumnIndex(CONTACTS_PROJECTION[0]));
                            String name = contactsCursor.getString(contactsCursor
                                    .getColumnIndex(CONTACTS_PROJECTION[1]));

                            // A result of 0 means no raw contact of this account type is joined to
                            // the contact, so only those contacts get new rows.
                            long rawId = lookupSoftphoneRawContact(contentResolver, _id, account);

                            // only add contacts that have no softphone raw contact yet
                            if (rawId == 0) {
                                addContact(contactsProviderOps, name, phoneCursor);

                                // flush the batch once it grows large
                                if (contactsProviderOps.size() > 250) {
                                    commitChanges(contactsProviderOps, contentResolver);
                                }
                            }
                        }
                    }
                }
            }
            // Commits whatever is left after the loop; commitChanges does nothing when the list is
            // empty.
            commitChanges(contactsProviderOps, contentResolver);
        }
    }

    /**
     * Finds a raw contact of the given account type that belongs to the given aggregate contact
     * and returns the _ID of the first match, or 0 when none match or the cursor is null.
     */
    private long lookupSoftphoneRawContact(@NonNull ContentResolver resolver, @NonNull String contactId, @NonNull Account account) {

        long rawId = 0;

        String query = ContactsContract.RawContacts.CONTACT_ID + "=? AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";
        String[] params = {contactId, account.type};

        try (Cursor queryCursor = resolver
                .query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts._ID}, query, params, null)) {

            if (queryCursor != null && queryCursor.moveToFirst()) {
                rawId = Long.parseLong(
                        queryCursor.getString(queryCursor
                                .getColumnIndex(ContactsContract.RawContacts._ID))
                );
            }
        }

        return rawId;
    }

    /**
     * Queues one group of inserts: a raw contact, a name row, one row per phone number, and an
     * aggregation rule. The phones cursor must be placed before its first row, since the loop
     * starts with moveToNext.
     */
    private void addContact(ArrayList<ContentProviderOperation> operations, String name, Cursor phones) {

        // The raw contact insert goes at this index, and the later rows back-reference its result;
        // for example, with 3 ops already queued the index is 3 and every row below links to
        // result 3.
        int rawContactInsertRef = operations.size();

        ContentProviderOperation.Builder op =
                ContentProviderOperation.newInsert(
                        addCallerIsSyncAdapterParameter(
                                ContactsContract.RawContacts.CONTENT_URI
                        )
                );

        op.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mSoftphoneAccount.type);
        op.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, mSoftphoneAccount.name);
        // store the app name in the raw contact's sync1 column
        op.withValue(ContactsContract.RawContacts.SYNC1, mAppName);

        operations.add(op.build());

        //insert name
        ContentProviderOperation.Builder nameOp =
                ContentProviderOperation.newInsert(
                        addCallerIsSyncAdapterParameter(
                                ContactsContract.Data.CONTENT_URI
                        )
                ).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertRef);

        nameOp.withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        );

        nameOp.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);

        operations.add(nameOp.build());

        //insert phone number to same thing
        while (phones.moveToNext()) {

            ContentProviderOperation.Builder phoneOp =
                    ContentProviderOperation.newInsert(
                            addCallerIsSyncAdapterParameter(
                                    ContactsContract.Data.CONTENT_URI
                            )
                    )
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    rawContactInsertRef
                            );

            // reading the phone number
            String phoneNumber =
                    phones.getString(phones.getColumnIndex(PHONE_PROJECTION[0]));

            String phoneLabel = AndroidUtil.getString(R.string.app_call, mAppName, phoneNumber);

            phoneOp.withValue(ContactsContract.Data.MIMETYPE, mAccountMimeType);
            phoneOp.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);

            //copying the phone type from the source contact
            phoneOp.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                    phones.getString(phones.getColumnIndex(PHONE_PROJECTION[1]))
            );
            phoneOp.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phoneLabel);
            phoneOp.withValue(ContactsContract.Data.DATA10, mSoftphoneAccount.type);

            operations.add(phoneOp.build());
        }

        // moveToFirst rewinds the cursor the loop used up; the first phone row's raw contact id is
        // the existing contact the new raw contact is tied to.
        if (phones.moveToFirst()) {
            String existingRawId = phones.getString(phones.getColumnIndex(PHONE_PROJECTION[2]));

            // aggregate with the existing raw contact
            ContentProviderOperation.Builder aggregationBuilder = ContentProviderOperation.newUpdate(
                    addCallerIsSyncAdapterParameter(
                            ContactsContract.AggregationExceptions.CONTENT_URI
                    )
            );

            aggregationBuilder.withValueBackReference(
                    ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
                    rawContactInsertRef
            );

            aggregationBuilder.withValue(
                    ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
                    existingRawId
            );

            // KEEP_TOGETHER tells the provider to always join the two raw contacts into one
            // aggregate contact, so the softphone entry shows inside the person's contact.
            aggregationBuilder.withValue(
                    ContactsContract.AggregationExceptions.TYPE,
                    ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER
            );

            operations.add(aggregationBuilder.build());
        }
    }

    private void commitChanges(
            @NonNull ArrayList<ContentProviderOperation> operations,
            @NonNull ContentResolver resolver
    ) {

        // The list is cleared only when applyBatch succeeds; after an exception the stack trace is
        // printed and the operations stay in the list.
        if (operations.size() > 0) {
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
                operations.clear();
            }
            catch (RemoteException | OperationApplicationException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds CALLER_IS_SYNCADAPTER=true to the URI, so the contacts provider treats these writes as
     * coming from the account's sync adapter.
     */
    private Uri addCallerIsSyncAdapterParameter(@NonNull Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }
}
