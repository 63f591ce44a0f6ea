package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

/**
 * The alert about fetching the location for a call (an emergency call may need it): the intent's action
 * "fetching" shows that the location is being found, "not_found" that it could not be, "dismiss" closes the
 * alert. The activity is single-top, so the later actions reach the alert on screen.
 */
public class LocationAlertActivity extends Activity {
	@Nullable private AlertDialog mDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// So that getIntent() returns the latest action rather than the one that started the
		// activity.
		setIntent(intent);
		handle(intent);
	}

	private void handle(@NonNull Intent intent) {
		String action = intent.getAction();
		if (mDialog != null) {
			// The listener is cleared first, so closing the old alert does not finish the activity
			// before the new alert shows.
			mDialog.setOnDismissListener(null);
			mDialog.dismiss();
			mDialog = null;
		}
		if ("fetching".equals(action)) {
			show(new AlertDialog.Builder(this)
					.setTitle(R.string.lbl_location)
					.setMessage(R.string.alert_location_fetching)
					.setNegativeButton(R.string.dismiss, null));
		} else if ("not_found".equals(action)) {
			show(new AlertDialog.Builder(this)
					.setTitle(R.string.lbl_location)
					.setMessage(R.string.alert_location_fetching_failed)
					.setPositiveButton(R.string.ok, null));
		} else {
			// "dismiss", and any other or missing action, closes the activity.
			finish();
		}
	}

	private void show(AlertDialog.Builder builder) {
		mDialog = builder.create();
		mDialog.setOnDismissListener(d -> finish());
		ViewUtil.setDialogShowListener(mDialog);
		mDialog.show();
	}

	@Override
	protected void onDestroy() {
		if (mDialog != null) {
			// Without clearing it, the dismiss listener would call finish() on an activity that is
			// already being destroyed.
			mDialog.setOnDismissListener(null);
			mDialog.dismiss();
		}
		super.onDestroy();
	}
}
