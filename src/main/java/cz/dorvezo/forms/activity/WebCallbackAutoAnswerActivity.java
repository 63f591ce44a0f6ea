package cz.dorvezo.forms.activity;

import android.Manifest;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Turns on answering web callbacks automatically: asks for the permissions that watching and answering the phone's
 * ringing call needs, and keeps the setting on only when they are granted.
 */
public class WebCallbackAutoAnswerActivity extends Activity implements Permission.OnResult {

	private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS};

	private int mAnswers;
	private boolean mGranted = true;

	/** Whether the application may see and answer the phone's ringing call. */
	public static boolean checkPermissions() {
		return Permission.fromStrings(PERMISSIONS).isGranted();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Permission.fromStrings(PERMISSIONS).request(this);
	}

	@Override
	public void onPermission(@NonNull String permission, @NonNull Permission.Status status) {
		// One refusal turns the result off for good. mGranted starts true, so only answers that
		// are all grants keep it on.
		mGranted &= status == Permission.Status.Granted;
		// Waits for one answer per permission, 2 here. Only the last answer stores the setting and
		// closes the activity.
		if (++mAnswers < PERMISSIONS.length) {
			return;
		}
		SoftphoneGuiContext.instance().webCallbackAutoAnswer.set(mGranted);
		finish();
	}
}
