/*
 * Turns one to four radii into Glide's per-corner rounding. When fewer than four are given, the
 * last radius repeats for the corners that are missing.
 */
package cz.dorvezo.imageloader.transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;

/**
 * Rounds the image's corners: one radius for all, or top-left, top-right, bottom-right, bottom-left.
 */
public class Rounded extends Transform {
	@NonNull private final int[] mRounding;

	public Rounded(@NonNull int... rounding) {
		// Giving no radii at all means a radius of 0, which leaves the corners square.
		mRounding = rounding.length == 0 ? new int[] {0} : rounding;
	}

	@NonNull
	public int[] getRounding() {
		return mRounding;
	}

	@NonNull
	@Override
	public Transformation<Bitmap> get() {
		return new GranularRoundedCorners(corner(0), corner(1), corner(2), corner(3));
	}

	private float corner(int i) {
		// Indexes past the end clamp to the last radius. For example, {8, 4} yields 8 for top-left
		// and 4 for the other three corners.
		return mRounding[Math.min(i, mRounding.length - 1)];
	}
}
