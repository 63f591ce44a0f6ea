/*
 * Lets the user choose which installed app places an outgoing call, then forwards the call's URI
 * to that app. Creation asks for CALL_PHONE. Denial closes the activity, while a grant starts
 * LoadApplications. That task shows a progress dialog, gathers and sorts the apps on a background
 * thread, then attaches the list on the UI thread. A tap closes the activity and either dials
 * through the system dialer or sends a CALL intent to the chosen package. Calls to apps other than
 * this one are preceded by an "ignore next call" broadcast.
 */
package cz.dorvezo.softphone.call.dialog;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutgoingCallDialog extends cz.dorvezo.app.Activity implements Permission.OnResult {

	private PackageManager mPackageManager = null;
	/**
	 * Stays null when no activity answers the custom call action; the adapter then reports zero
	 * rows.
	 */
	private List<ApplicationInfo> mAppList = null;
	private ApplicationAdapter mListadapter = null;
	private ListView mListView;
	/**
	 * Created in onPreExecute and dismissed either when loading finishes or when the activity
	 * stops.
	 */
	private ProgressDialog mProgress = null;
	private boolean mIsNativeCall;

    @Override
    public void onPermission(@NonNull String permission, @NonNull Permission.Status status)
    {
        if (status == Permission.Status.Granted) {
            // Loading starts only after the permission is granted, so the list is never built
            // without CALL_PHONE.
            new LoadApplications().execute();
        } else {
            finish();
        }
    }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_outgoing_call_dialog);
		mPackageManager = getPackageManager();
		mListView = (ListView) findViewById(R.id.appList);

		String permission = Manifest.permission.CALL_PHONE;
		Permission.fromStrings(permission).request(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	private void setListAdapter(ApplicationAdapter listadapter) {
		mListView.setAdapter(listadapter);
		mListView.setOnItemClickListener((parent, view, position, id) -> {
            // finish() is called first; the rest of the handler still runs in this pass, so the
            // activity closes once the call has been handed on.
            finish();
            String packageName = mAppList.get(position).packageName;
            // TelecomManager.getDefaultDialerPackage exists from API 23. On older versions the
            // default dialer falls through to the generic CALL intent below.
            if (Build.VERSION.SDK_INT >= 23 &&
                    packageName.equals(((TelecomManager)AndroidUtil.getSystemService(Context.TELECOM_SERVICE)).getDefaultDialerPackage())) {
                // When the pick is the default dialer, the number is dialled through GsmCallUtil
                // with the scheme-specific part of the incoming URI, and no CALL intent is sent.
                OutgoingCallReceiver.sendIgnoreNextCallBroadcast();
                GsmCallUtil.dialGsm(getIntent().getData().getSchemeSpecificPart());
                return;
            }

            // The broadcast is skipped when this app itself is chosen.
            if (!packageName.equals(AndroidUtil.getApplicationContext().getPackageName())) {
                OutgoingCallReceiver.sendIgnoreNextCallBroadcast();
            }
			Intent i = new Intent();
			// NEW_TASK lets the target app start in its own task, separate from this activity,
			// which is already finishing.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction("android.intent.action.CALL");
			i.setData(getIntent().getData());
			i.setPackage(packageName);
			startActivity(i);
		});
	}

	private class LoadApplications extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread and fills mAppList and mListadapter there.
			// onPostExecute reads them afterwards on the UI thread.
			getAvailableApplicationList();
			mListadapter = new ApplicationAdapter(OutgoingCallDialog.this, R.layout.app_list_row, mAppList);
			return null;
		}

		private void getAvailableApplicationList() {
			Intent intent = new Intent("cz.dorvezo.softphone.ACTION_CALL");
			// Only activities matching the app's own call action with MATCH_DEFAULT_ONLY are
			// collected. An empty or null result leaves mAppList null, and the default dialer is
			// not added either.
			List<ResolveInfo> list = mPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list != null && list.size() > 0) {
				mAppList = new ArrayList<>();
				for (ResolveInfo info : list) {
					mAppList.add(info.activityInfo.applicationInfo);
				}

				addDefaultDialer();

				// Sorting comes after the default dialer is added, so the dialer takes its
				// alphabetical place by label.
				Collections.sort(mAppList, new ApplicationInfo.DisplayNameComparator(mPackageManager));
			}
		}

		private void addDefaultDialer() {
            ApplicationInfo defaultDialer =
                    GsmCallUtil.getDefaultSystemDialerApplicationInfo(
                            getIntent().getData().getSchemeSpecificPart());
			if (defaultDialer != null)
			    mAppList.add(defaultDialer);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			setListAdapter(mListadapter);
			// The progress dialog may already be gone if onStop ran while loading.
			if (mProgress.isShowing())
				mProgress.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			mProgress = ProgressDialog.show(OutgoingCallDialog.this, null, Util.getFontSpannableString(getString(R.string.loading_app_info)));
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Row adapter for the app picker, using mAppsList as its source. A null list gives a count of
	 * 0 instead of failing.
	 */
	public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {

		private List<ApplicationInfo> mAppsList = null;

		private Context mContext;

		private PackageManager packageManager;

		public ApplicationAdapter(Context context, int textViewResourceId, List<ApplicationInfo> appsList) {
			super(context, textViewResourceId, appsList);
			mContext = context;
			mAppsList = appsList;
			packageManager = context.getPackageManager();
		}

		@Override
		public int getCount() {
			return mAppsList != null ? mAppsList.size() : 0;
		}

		@Override
		public ApplicationInfo getItem(int position) {
			return mAppsList != null ? mAppsList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (null == view) {
				LayoutInflater layoutInflater =
						(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A fresh row is inflated only when no recycled view is offered; recycled rows are
				// refilled below.
				view = layoutInflater.inflate(R.layout.app_list_row, null);
			}
			ApplicationInfo data = mAppsList.get(position);
			if (null != data) {
				TextView appName = (TextView) view.findViewById(R.id.app_name);
				ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
				// The label and icon are loaded through PackageManager on the UI thread each time
				// a row is bound.
				appName.setText(data.loadLabel(packageManager));
				appIcon.setImageDrawable(data.loadIcon(packageManager));
			}
			return view;
		}
	}
}
