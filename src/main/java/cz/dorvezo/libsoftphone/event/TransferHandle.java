package cz.dorvezo.libsoftphone.event;

import androidx.annotation.MainThread;

import cz.dorvezo.ali.Handle;

/**
 * Handle identifying the particular transfer (file upload or download).
 */
@MainThread
public final class TransferHandle extends Handle {
	private TransferHandle(Void v) {
		super(v);
	}

	/**
	 * If set to true, the file transfer will be cancelled when non callback
	 * instance referring to it is garbage collected.
	 */
	public final native boolean isAutoCancel();

	/**
	 * If set to true, the file transfer will be cancelled when
	 * non callback instance referring to it is garbage collected.
	 */
	public final native void setAutoCancel(boolean autoCancel);
}
