package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * A tagged logger writing through {@link android.util.Log}. Messages are {@link String#format} patterns; a
 * {@link Location} as the first argument names the code the message is about.
 */
public class Log {
	@NonNull public final String tag;

	public Log(@NonNull Class<?> cls) {
		this(cls.getSimpleName());
	}

	public Log(@NonNull String tag) {
		this.tag = tag;
	}

	public void debug(@NonNull String format, Object... args) {
		android.util.Log.d(tag, format(format, args));
	}

	public void info(@NonNull String format, Object... args) {
		android.util.Log.i(tag, format(format, args));
	}

	public void warning(@NonNull String format, Object... args) {
		android.util.Log.w(tag, format(format, args));
	}

	public void error(@NonNull String format, Object... args) {
		android.util.Log.e(tag, format(format, args));
	}

	/**
	 * The location is the message; android.util.Log appends the throwable's stack trace.
	 */
	public void error(@NonNull Location location, @NonNull Throwable t) {
		android.util.Log.e(tag, location.toString(), t);
	}

	/** Something failed that should not have: logged as an error. */
	public void fail(@NonNull String format, Object... args) {
		android.util.Log.e(tag, "FAIL: " + format(format, args));
	}

	public void fail(@NonNull Location location, @NonNull Throwable t) {
		android.util.Log.e(tag, "FAIL: " + location, t);
	}

	/** The code itself is wrong: logged as an error. */
	public void bug(@NonNull String format, Object... args) {
		android.util.Log.e(tag, "BUG: " + format(format, args));
	}

	@NonNull
	private static String format(@NonNull String format, @Nullable Object[] args) {
		// With no arguments the pattern is logged unformatted, so a literal % needs no escaping.
		if (args == null || args.length == 0) {
			return format;
		}
		try {
			// Locale.ROOT formats the same on every device, e.g. 1.5 never becomes "1,5".
			return String.format(Locale.ROOT, format, args);
		} catch (IllegalFormatException e) {
			// A pattern that does not fit its arguments is logged raw instead of throwing.
			return format;
		}
	}
}
