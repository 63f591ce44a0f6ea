package cz.dorvezo.softphone.call.dialog;

/**
 * Asks whether to send the digits that the dialled number held after a ';' now that the call is up.
 */
public class DtmfConfirmationDialog extends CallAlertDialog {
	private CallDialogManager.DtmfConfirmationDialogListener mListener;

	public void setDtmfConfirmationDialogListener(CallDialogManager.DtmfConfirmationDialogListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPositiveButtonClicked() {
		// The choice is reported before the base handling runs. With no listener set, a click only
		// does the base handling.
		execute(true);
		super.onPositiveButtonClicked();
	}

	@Override
	protected void onNegativeButtonClicked() {
		execute(false);
		super.onNegativeButtonClicked();
	}

	private void execute(boolean accept) {
		if (mListener != null) {
			mListener.executeDtmf(accept);
		}
	}
}
