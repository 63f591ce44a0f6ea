package cz.dorvezo.app;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import cz.dorvezo.injector.Injector;

/**
 * Base of the application's fragments: the injector fills each one when it is attached.
 */
public class Fragment extends androidx.fragment.app.Fragment {
	/**
	 * Runs on every attach, so a fragment attached again is injected again; overrides must call
	 * super.
	 */
	@Override
	@CallSuper
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Injection follows super.onAttach, so the injected fields are filled only once the
		// fragment has its context.
		Injector.instance().inject(this);
	}

	/** Offered the back key by the activity that shows the fragment; true when the fragment took it. */
	public boolean onBackPressed() {
		return false;
	}
}
