package cz.dorvezo.softphone.util;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

/**
 * Shows the content description of an icon-only button in a toast when the button is long-pressed.
 */
public class CheatSheet {

	private CheatSheet() {
	}

	/** Long-pressing the view shows its content description, if it has one. */
	public static void setup(@NonNull View view) {
		view.setOnLongClickListener(v -> show(v, v.getContentDescription()));
	}

	private static boolean show(@NonNull View view, CharSequence text) {
		// Without a description the long press is not consumed.
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Toast toast = Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT);
		// Places the toast just below the view's bottom-left corner, in screen coordinates.
		toast.setGravity(Gravity.TOP | Gravity.START, location[0], location[1] + view.getHeight());
		toast.show();
		return true;
	}
}
