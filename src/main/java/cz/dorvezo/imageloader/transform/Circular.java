/*
 * Hands the image loader Glide's CircleCrop transformation, which crops the bitmap to a circle.
 */
package cz.dorvezo.imageloader.transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops the image to a circle.
 */
public class Circular extends Transform {
	@NonNull
	@Override
	public Transformation<Bitmap> get() {
		// A new instance is made on each call.
		return new CircleCrop();
	}
}
