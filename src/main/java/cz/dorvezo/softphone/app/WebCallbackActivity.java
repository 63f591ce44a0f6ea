/*
 * Shows a waiting dialog with a 30-second countdown while a web-initiated callback is expected,
 * and on API 26 and above listens for the phone ringing so it can answer that call automatically.
 * onCreate checks permission, registers the listener, starts the timer and then shows the dialog.
 * Every exit except the OK button goes through unRegisterListenerAndFinish, which dismisses the
 * dialog, cancels the timer, drops the listener and closes the activity.
 */
package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.WebCallbackAutoAnswerActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.ViewUtil;

public class WebCallbackActivity extends SoftphoneActivity {

	private static final Log LOG = new Log(WebCallbackActivity.class);

	private CountDownTimer mTimer;
	private PhoneStateListener mListener;
	private AlertDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the answer permission nothing is set up and the activity closes at once.
		if (!hasPermission()) {
			LOG.fail("Missing permission to answer call");
			finish();
			return;
		}

		// Below API 26 no listener is registered, so the dialog and countdown still run but
		// nothing answers the call.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			registerListener();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.web_callback);
		builder.setPositiveButton(R.string.ok, (dialog, which) -> {
			dialog.dismiss();
			finish();
		});
		builder.setNegativeButton(R.string.web_callback_waiting_cancel, (dialog, which) -> {
			dialog.dismiss();
			unRegisterListenerAndFinish();
		});

		builder.setMessage(AndroidUtil.getString(R.string.web_callback_waiting, String.valueOf(30)));
		// The timer runs for 30 seconds with one-second ticks; for example, a tick with 12,400 ms
		// left shows 12 in the message.
		mTimer = new CountDownTimer(30 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (millisUntilFinished == 0) {
					return;
				}
				// mDialog is created only after start() and is nulled by teardown, so a tick can
				// arrive while it is null.
				if (mDialog != null) {
					mDialog.setMessage(AndroidUtil.getString(R.string.web_callback_waiting,
							String.valueOf(millisUntilFinished / 1000)));
				}
			}

			@Override
			public void onFinish() {
				unRegisterListenerAndFinish();
			}
		};
		mTimer.start();

		mDialog = builder.create();
		ViewUtil.setDialogShowListener(mDialog);
		mDialog.show();

	}

	/**
	 * Both the auto-answer setting and the permission must hold for the activity to be started.
	 */
	public static boolean shouldStart() {
		return SoftphoneGuiContext.instance().webCallbackAutoAnswer.get() && hasPermission();
	}

	public static boolean hasPermission() {
		return WebCallbackAutoAnswerActivity.checkPermissions();
	}

	/**
	 * Each resource is nulled after release, so a second call (for example, the timer finishing
	 * after a ringing call already tore down) skips what is gone; finish is guarded so it runs
	 * once.
	 */
	private void unRegisterListenerAndFinish() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		unRegisterListener();
		if (!isFinishing()) {
			finish();
		}
	}

	private void unRegisterListener() {
		// The check, the LISTEN_NONE call and the nulling happen inside the task posted to
		// AndroidUtil.handler, not during this call.
		AndroidUtil.handler.post(() -> {
			if (mListener != null) {
				TelephonyManager mTelephonyManager =
						(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				if (mTelephonyManager != null) {
					mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
				}
				mListener = null;
			}
		});
	}

	private void registerListener() {
		TelephonyManager mTelephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only the ringing state matters: the call is accepted through GsmCallUtil, then the
		// dialog, timer and listener are torn down.
		mListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Auto-answer the incoming callback as soon as it starts ringing
				switch (state) {
					case TelephonyManager.CALL_STATE_RINGING:
						GsmCallUtil.acceptRingingCall();
						unRegisterListenerAndFinish();
						break;
				}
			}
		};
		// If the telephony service is missing, mListener is still set but never attached;
		// unregistration then finds it non-null and only clears it.
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

}
