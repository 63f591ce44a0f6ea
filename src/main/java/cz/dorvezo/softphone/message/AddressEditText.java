package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * The input of the recipient bar. It tells its listener the keys typed, also those of a soft keyboard, which a
 * plain EditText does not report: a delete in the empty field removes the last recipient.
 */
public class AddressEditText extends AppCompatEditText {
	/** Hears each key typed into the field. */
	public interface OnSoftKeyListener {
		void onSoftKey(@NonNull KeyEvent event);
	}

	@Nullable private OnSoftKeyListener mOnSoftKeyListener;

	public AddressEditText(@NonNull Context context) {
		super(context);
	}

	public AddressEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftKeyListener(@Nullable OnSoftKeyListener listener) {
		mOnSoftKeyListener = listener;
	}

	private void notifyKey(@NonNull KeyEvent event) {
		if (mOnSoftKeyListener != null) mOnSoftKeyListener.onSoftKey(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key, down and up, reaches the listener before the field handles it, even one the
		// field then consumes.
		notifyKey(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// With no connection from the field, none is returned and the field takes no soft input.
		return connection == null ? null : new InputConnectionWrapper(connection, true) {
			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				// Soft keyboards delete this way; in an empty field it is the delete key.
				if (beforeLength == 1 && afterLength == 0 && length() == 0) {
					// A down and an up, as a hardware delete would give. Returning true tells the
					// keyboard the delete was handled, though the field is unchanged.
					notifyKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
					notifyKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
					return true;
				}
				// Any other delete, or one in a field with text, edits the text as usual.
				return super.deleteSurroundingText(beforeLength, afterLength);
			}
		};
	}
}
