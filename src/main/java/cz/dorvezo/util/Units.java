package cz.dorvezo.util;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Conversions between display units.
 */
public class Units {
	/** Density-independent pixels in whole screen pixels. */
	public static int dp(float dp) {
		// Rounds to the nearest pixel: 10dp at density 1.5 gives 15.
		return Math.round(dp * AndroidUtil.getDisplayMetrics().density);
	}
}
