package cz.dorvezo.theme.rule;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * A theme rule: a change the theme makes to a view.
 */
public interface Rule {
	/**
	 * Changes the given view; a rule may leave views it does not suit unchanged.
	 */
	void apply(@NonNull View view);
}
