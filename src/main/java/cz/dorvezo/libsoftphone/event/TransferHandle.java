package cz.dorvezo.libsoftphone.event;

import androidx.annotation.MainThread;

import cz.dorvezo.ali.Handle;

/**
 * Handle identifying the particular transfer (file upload or download).
 */
@MainThread
public final class TransferHandle extends Handle {
	/**
	 * Plain non-volatile field; the class annotation expects all reads and writes on the main
	 * thread.
	 */
	private boolean mAutoCancel;

	/**
	 * Private, so code outside this class cannot construct handles directly.
	 */
	private TransferHandle(Void v) {
		super(v);
	}

	/**
	 * If set to true, the file transfer will be cancelled when non callback
	 * instance referring to it is garbage collected.
	 */
	public final boolean isAutoCancel() {
		return mAutoCancel;
	}

	/**
	 * If set to true, the file transfer will be cancelled when
	 * non callback instance referring to it is garbage collected.
	 */
	public final void setAutoCancel(boolean autoCancel) {
		mAutoCancel = autoCancel;
	}
}
