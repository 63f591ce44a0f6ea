package cz.dorvezo.softphone.call.dialog;

/**
 * Tells that the microphone may not be used and offers the application's system settings to allow it.
 */
public class MicPermissionDialog extends CallAlertDialog {
	private CallDialogManager.MicPermissionDialogListener mListener;

	public void setMicPermissionDialogListener(CallDialogManager.MicPermissionDialogListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPositiveButtonClicked() {
		// Without a listener, the button only does what the base dialog does.
		if (mListener != null) {
			mListener.showSystemSettings();
		}
		super.onPositiveButtonClicked();
	}
}
