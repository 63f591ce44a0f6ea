package cz.dorvezo.softphone.call.dialog;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.app.Application;

/**
 * Base of the call screen's dialogs: while it exists, a dialog gets each engine event whose
 * {@link cz.dorvezo.libsoftphone.support.Listeners} interface it implements (to follow or close with the call).
 */
public abstract class BaseDialogFragment extends DialogFragment {

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		// Paired with the unregister in onDestroy, so the dialog gets engine events for just its
		// own lifetime.
		Application.listeners.register(this);
	}

	@Override
	public void onDestroy() {
		Application.listeners.unregister(this);
		super.onDestroy();
	}

	/** Dismisses the dialog if it still shows; the engine may end its reason at any time. */
	@Override
	public void dismiss() {
		if (isAdded()) {
			// Allows state loss so a call that ends after the activity saved its state still
			// closes the dialog instead of throwing.
			super.dismissAllowingStateLoss();
		}
	}
}
