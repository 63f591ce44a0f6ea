/*
 * Shows the pictures an image loader has finished loading for this view: a single drawable is set
 * as it is, while several are wrapped in a MultiDrawable. That drawable keeps at most the first
 * four and, on each draw, works out every part's region from its index and the part count, then
 * clips the part to that region.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.imageloader.ImageLoader;

/**
 * The picture of a conversation made of its parties' pictures: one fills the view, two share it in halves, three
 * take a half and two quarters, four (or more: the first four) a quarter each.
 */
public class MultiImageView extends AppCompatImageView implements ImageLoader.DrawablesLoadListener {

	public MultiImageView(Context context) {
		super(context);
	}

	public MultiImageView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDrawablesLoadingFinished(@NonNull Drawable[] drawables) {
		// An empty array also goes to MultiDrawable, which then draws nothing and reports an
		// intrinsic size of -1.
		setImageDrawable(drawables.length == 1 ? drawables[0] : new MultiDrawable(drawables));
	}

	/** Draws each part into its own region of the bounds, each cut to fill its region. */
	static final class MultiDrawable extends Drawable {
		private final Drawable[] mParts;

		MultiDrawable(@NonNull Drawable[] parts) {
			// Parts after the fourth are dropped, so every index check below sees a length from 0
			// to 4.
			mParts = new Drawable[Math.min(parts.length, 4)];
			System.arraycopy(parts, 0, mParts, 0, mParts.length);
		}

		@Override
		public void draw(@NonNull Canvas canvas) {
			Rect b = getBounds();
			int midX = b.centerX(), midY = b.centerY();
			for (int i = 0; i < mParts.length; i++) {
				if (mParts[i] == null) continue;
				Rect region = new Rect(b);
				if (mParts.length > 1) {
					// Column by index: with 2 parts, 0 is left and 1 is right; with 3, 0 is left
					// and 1 and 2 are right; with 4, 0 and 2 are left and 1 and 3 are right.
					if (i == 0 || (i == 2 && mParts.length == 4)) region.right = midX; else region.left = midX;
				}
				// Row by index: with 3 parts, 1 is top right and 2 is bottom right; with 4, 0 and
				// 1 are top and 2 and 3 are bottom.
				if (mParts.length == 4 || (mParts.length == 3 && i > 0)) {
					if (i <= 1) region.bottom = midY; else region.top = midY;
				}
				// Saving and restoring the canvas keeps each part's clip from cutting the parts
				// that follow.
				canvas.save();
				canvas.clipRect(region);
				// A centred square on the region's longer side covers the whole region. For
				// example, a 50×100 region gives 100×100 bounds, and the clip cuts 25 px off each
				// side.
				int side = Math.max(region.width(), region.height());
				mParts[i].setBounds(region.centerX() - side / 2, region.centerY() - side / 2, region.centerX() + side / 2, region.centerY() + side / 2);
				mParts[i].draw(canvas);
				canvas.restore();
			}
		}

		@Override
		public int getIntrinsicWidth() {
			// The first part's size stands for the whole, and -1 means there is no intrinsic size.
			return mParts.length > 0 && mParts[0] != null ? mParts[0].getIntrinsicWidth() : -1;
		}

		@Override
		public int getIntrinsicHeight() {
			return mParts.length > 0 && mParts[0] != null ? mParts[0].getIntrinsicHeight() : -1;
		}

		@Override
		public void setAlpha(int alpha) {
			for (Drawable part : mParts) if (part != null) part.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {
			for (Drawable part : mParts) if (part != null) part.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			// Null parts are skipped, which can leave regions undrawn.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
