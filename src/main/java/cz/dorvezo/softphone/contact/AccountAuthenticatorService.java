/*
 * The service creates one authenticator when it starts and returns that authenticator's binder on
 * every bind, so each account request from the system reaches the nested Authenticator. Only
 * adding an account and asking about features give an answer; editing properties, token requests
 * and credential updates throw.
 */
package cz.dorvezo.softphone.contact;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * The authenticator of the application's account type ({@link ContactInsertUtil#getAccountType()}), under which
 * {@link ContactInsertTask} keeps the application's rows of the address book. The account holds no credentials:
 * adding it just creates the one account, named after the application.
 */
public class AccountAuthenticatorService extends Service {
	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, so onBind, which comes after it, always has a binder to return.
		mAuthenticator = new Authenticator(this);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}

	public static class Authenticator extends AbstractAccountAuthenticator {
		@NonNull private final Context mContext;

		public Authenticator(@NonNull Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			AccountManager accountManager = AccountManager.get(mContext);
			// Reuses the first account that already has the type, so repeated add requests never
			// make a second one. Only when there is none is a new account, named by the
			// application's name string, stored with no password and no extra data. Example: with
			// one account present, it is returned unchanged and nothing is added.
			Account[] accounts = accountManager.getAccountsByType(accountType);
			Account account = accounts.length > 0 ? accounts[0] : new Account(AndroidUtil.getString(R.string.app_name), accountType);
			if (accounts.length == 0) accountManager.addAccountExplicitly(account, null, null);
			Bundle result = new Bundle();
			// The name and type of the kept or new account are the answer to the add request.
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			Bundle result = new Bundle();
			// Answers false for any features asked about, including an empty list.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
