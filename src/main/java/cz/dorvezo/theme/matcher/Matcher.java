package cz.dorvezo.theme.matcher;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Decides whether a theme's description applies to a view.
 */
public interface Matcher {
    /**
     * Called per view; returns true when the theme's description applies to it.
     */
    boolean match(@NonNull View view);
}
