package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * A slider whose value follows the thumb continuously, without steps.
 */
public class ContinuousSlider extends BaseSlider {

	public ContinuousSlider(Context context, @Nullable AttributeSet attrs) {
		// Adds nothing: BaseSlider already keeps fractional progress.
		super(context, attrs);
	}
}
