package cz.dorvezo.libsoftphone.support;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Ends the engine's work: hangs up the calls and unregisters the accounts, then reports {@link #onTerminated()} on
 * the main thread unless it was cancelled before.
 */
@MainThread
public class TerminateTask {
	private boolean mPending;

	public void execute() {
		if (mPending) return;
		mPending = true;
		Instance.State.terminate();
		// The result comes on a later turn of the main loop, so a cancel() before then clears
		// mPending: onTerminated() never runs, and cancel() resumes the engine instead.
		AndroidUtil.handler.post(() -> {
			if (mPending) {
				mPending = false;
				onTerminated();
			}
		});
	}

	public void cancel() {
		if (!mPending) return;
		mPending = false;
		Instance.State.resume();
	}

	@CallSuper
	protected void onTerminated() {
		Instance.State.resume();
	}
}
