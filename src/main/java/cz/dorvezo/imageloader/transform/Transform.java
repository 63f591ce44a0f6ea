package cz.dorvezo.imageloader.transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;

/**
 * A change to the shape of a loaded image.
 */
public abstract class Transform {
	/** The image loader's transformation that makes the change. */
	@NonNull
	public abstract Transformation<Bitmap> get();
}
