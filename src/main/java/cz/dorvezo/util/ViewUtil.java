package cz.dorvezo.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.app.Application;

import java.util.Locale;

/**
 * Helpers that give views the application's fonts and read their layout direction.
 */
public class ViewUtil {
	public static final Api API = new Api();

	public static class Api {
		public boolean isRtl(@NonNull View view) {
			return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
		}

		/** Whether the default locale is written right to left. */
		public boolean isRtl() {
			// Reads the default locale, not a view, so it can disagree with a view's resolved
			// direction.
			return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
		}

		/** Sets the application's font on the menu's items: the regular one, or the medium one if not regular. */
		public void applyFontToMenu(@NonNull Menu menu, boolean regular) {
			Typeface font = regular ? Application.instance().getDefaultFont() : Application.instance().getMediumFont();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				// Items without a title are left as they are.
				if (item.getTitle() != null) {
					SpannableString title = new SpannableString(item.getTitle());
					// INCLUSIVE_INCLUSIVE also allows a zero-length span for an empty title.
					title.setSpan(new FontSpan(font), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					item.setTitle(title);
				}
			}
		}

		/** A text view in the style that the theme attribute names. */
		@NonNull
		public TextView createTextView(@NonNull Context context, @AttrRes int style) {
			// The attribute is passed as defStyleAttr, so it must name a style attribute of the
			// context's theme.
			TextView view = new TextView(context, null, style);
			applyFont(view);
			return view;
		}
	}

	/** Gives the dialog's texts the application's font when it shows. */
	public static void setDialogShowListener(@NonNull Dialog dialog) {
		// Applied on show, when the dialog's views have been created.
		dialog.setOnShowListener(shown -> {
			// A dialog without a window is left unchanged.
			if (dialog.getWindow() != null) applyFont(dialog.getWindow().getDecorView());
		});
	}

	public static void applyFontToSnackbar(@NonNull Snackbar snackbar) {
		applyFont(snackbar.getView());
	}

	/** Sets the application's regular font on the text views in the tree, keeping their bold or italic style. */
	public static void applyFont(@Nullable View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			Typeface current = text.getTypeface();
			// A null typeface counts as NORMAL; any other style carries over, so bold text stays
			// bold.
			text.setTypeface(Application.instance().getDefaultFont(), current == null ? Typeface.NORMAL : current.getStyle());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Recurses through every descendant; views that are neither TextViews nor groups are
			// skipped.
			for (int i = 0; i < group.getChildCount(); i++) {
				applyFont(group.getChildAt(i));
			}
		}
	}

	/** Draws its text in a given typeface. */
	public static class FontSpan extends MetricAffectingSpan {
		@NonNull private final Typeface mTypeface;

		public FontSpan(@NonNull Typeface typeface) {
			mTypeface = typeface;
		}

		@Override
		public void updateDrawState(@NonNull TextPaint paint) {
			paint.setTypeface(mTypeface);
		}

		/**
		 * Setting the typeface for measuring as well as drawing keeps text widths in step with the
		 * drawn glyphs.
		 */
		@Override
		public void updateMeasureState(@NonNull TextPaint paint) {
			paint.setTypeface(mTypeface);
		}
	}
}
