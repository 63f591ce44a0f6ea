package cz.dorvezo.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Locale;

/**
 * The locales that the application shows and formats its texts in.
 */
public class LocaleUtil {
	/** The locale of the application's resources. */
	@NonNull
	public static Locale get() {
		// The first locale of the resources' configuration, the one of highest priority.
		return AndroidUtil.getResources().getConfiguration().getLocales().get(0);
	}

	/** Makes the locale the default one and the one of the application's resources. */
	@SuppressWarnings("deprecation")
	public static void apply(@NonNull Locale locale) {
		// Sets every category of the default, so both getters below return this locale afterwards.
		Locale.setDefault(locale);
		Resources resources = AndroidUtil.getResources();
		// A copy, so only the locale changes and the other settings keep their current values.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	@NonNull
	public static Locale getDefaultDisplayLocale() {
		return Locale.getDefault(Locale.Category.DISPLAY);
	}

	@NonNull
	public static Locale getDefaultFormatLocale() {
		return Locale.getDefault(Locale.Category.FORMAT);
	}
}
