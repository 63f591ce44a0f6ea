package cz.dorvezo.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class helping to convert between various types.
 */
public class Conversions {
	private static final Log LOG = new Log(Conversions.class);

	/**
	 * Converts {@link Bitmap} to its {@link Drawable} representation. Rendering of 9Patch is
	 * correctly handled.
	 *
	 * @param bitmap Source bitmap.
	 * @return Resulting drawable.
	 */
	@Nullable
	public static Drawable toDrawable(@Nullable final Bitmap bitmap) {
		// Bitmaps decoded with a nine-patch chunk keep their stretch regions. Padding is left
		// empty.
		if (bitmap == null) {
			return null;
		}

		final byte[] chunk = bitmap.getNinePatchChunk();
		if (chunk != null) {
			return new NinePatchDrawable(AndroidUtil.getResources(), bitmap, chunk, new Rect(), null);
		}

		return new BitmapDrawable(AndroidUtil.getResources(), bitmap);
	}

	/**
	 * Converts {@link InputStream} to {@link String}.
	 *
	 * @param inputStream Source input stream.
	 * @return Stream content as string.
	 */
	@Nullable
	public static String toString(@Nullable final InputStream inputStream) {
		// Returns null for a null stream, an empty stream or a read error. Line endings become \n
		// and a final line break is dropped, so "a\r\nb\n" gives "a\nb". Uses the platform default
		// charset. Closing the reader also closes inputStream.
		if (inputStream == null) {
			return null;
		}
		try {
			final StringBuilder builder = new StringBuilder();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(inputStream));
				String line = reader.readLine();
				// An empty stream yields null, not "".
				if (line == null) {
					return null;
				}
				builder.append(line);
				while ((line = reader.readLine()) != null) {
					builder.append('\n').append(line);
				}
				return builder.toString();
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		} catch (final IOException e) {
			LOG.error(new Location().up(), e);
		}
		return null;
	}

}
