package cz.dorvezo.theme;

import androidx.annotation.NonNull;

import cz.dorvezo.theme.rule.Rule;

/**
 * A view that applies theme rules itself.
 */
public interface OnThemeListener {
	/** @return true if the view took the rule, so that it is not applied the default way. */
	boolean onTheme(@NonNull Rule rule);
}
