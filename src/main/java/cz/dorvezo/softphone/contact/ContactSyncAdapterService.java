package cz.dorvezo.softphone.contact;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

/**
 * The contacts sync adapter of the application's account type. Android shows an account type's rows in the address
 * book (with the kinds that xml/contacts.xml describes) only when such an adapter exists. The rows themselves are
 * copies of the device's contacts that {@link ContactInsertTask} writes whenever the address book changes; there is
 * no server to sync them with, so a sync that Android runs has nothing to do.
 */
public class ContactSyncAdapterService extends Service {
	private static final Log LOG = new Log(ContactSyncAdapterService.class);

	private SyncAdapter mSyncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		// Made once per service, so every bind returns the same binder.
		mSyncAdapter = new SyncAdapter();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mSyncAdapter.getSyncAdapterBinder();
	}

	private class SyncAdapter extends AbstractThreadedSyncAdapter {
		SyncAdapter() {
			// true lets the framework mark the account as syncable when its sync state is not yet
			// known.
			super(ContactSyncAdapterService.this, true);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
			// Nothing is written and syncResult stays untouched, so Android counts the sync as
			// succeeded.
			LOG.debug("Sync of %s requested; its rows are kept by the insert task", account.name);
		}
	}
}
