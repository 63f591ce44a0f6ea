package cz.dorvezo.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

import java.util.Locale;

/**
 * Reads loosely typed values (JSON values, strings, numbers, booleans) as the type that the caller needs.
 * {@code asX} takes a value only when it already is an X; {@code getX}, {@code toX} and {@code convertTo} also
 * convert from the other plain types.
 */
public class Types {
	@Nullable
	public static String asString(@Nullable Object value) {
		return asString(value, null);
	}

	@Nullable
	public static String asString(@Nullable Object value, @Nullable String fallback) {
		Object plain = plain(value);
		return plain instanceof String ? (String) plain : fallback;
	}

	@Nullable
	public static Json.Array asArray(@Nullable Object value) {
		Object plain = plain(value);
		return plain instanceof Json.Array ? (Json.Array) plain : null;
	}

	@Nullable
	public static String getString(@Nullable Object value) {
		return toString(value, null);
	}

	@Nullable
	public static String getString(@Nullable Object value, @Nullable String fallback) {
		return toString(value, fallback);
	}

	@Nullable
	public static String toString(@Nullable Object value) {
		return toString(value, null);
	}

	/** The value as text: JSON arrays and objects as their JSON text. */
	@Nullable
	public static String toString(@Nullable Object value, @Nullable String fallback) {
		Object plain = plain(value);
		return plain == null ? fallback : plain.toString();
	}

	public static boolean toBool(@Nullable Object value) {
		return toBool(value, false);
	}

	/** True for true, non-zero numbers and "1", "true", "yes", "on"; false for their opposites. */
	public static boolean toBool(@Nullable Object value, boolean fallback) {
		Object plain = plain(value);
		if (plain instanceof Boolean) return (Boolean) plain;
		// Any non-zero number is true, so a fraction such as 0.5 counts as true.
		if (plain instanceof Number) return ((Number) plain).doubleValue() != 0;
		if (plain instanceof String) {
			// Case and surrounding spaces are ignored, so " Yes " is true; any other text gives
			// the fallback.
			switch (((String) plain).trim().toLowerCase(Locale.ROOT)) {
				case "1": case "true": case "yes": case "on": return true;
				case "0": case "false": case "no": case "off": return false;
			}
		}
		return fallback;
	}

	public static int getInt(@Nullable Object value, int fallback) {
		Object plain = plain(value);
		// A Double is truncated toward zero: 2.9 gives 2 and -2.9 gives -2.
		if (plain instanceof Number) return ((Number) plain).intValue();
		if (plain instanceof Boolean) return (Boolean) plain ? 1 : 0;
		if (plain instanceof String) {
			try {
				// Only whole-number text parses; "2.5", "" or text beyond the int range give the
				// fallback.
				return Integer.parseInt(((String) plain).trim());
			} catch (NumberFormatException ignored) {
			}
		}
		return fallback;
	}

	/** The value as text for String, else the value itself if it is of that class; else null. */
	@Nullable
	@SuppressWarnings("unchecked")
	public static <T> T convertTo(@Nullable Object value, @NonNull Class<T> cls) {
		// For String any plain value converts, so the number 5 gives "5"; other classes get the
		// value as passed, not unwrapped from Json.
		if (cls == String.class) return (T) toString(value);
		return cls.isInstance(value) ? cls.cast(value) : null;
	}

	public interface Converter<S, T> {
		T convert(S value);
	}

	/** Fills {@code target} with each item of {@code source} converted, and returns it. */
	@NonNull
	public static <S, T> T[] convert(@NonNull S[] source, @NonNull T[] target, @NonNull Converter<S, T> converter) {
		// Stops at the shorter array; target items past the source's length keep their values.
		for (int i = 0; i < source.length && i < target.length; i++) {
			target[i] = converter.convert(source[i]);
		}
		return target;
	}

	/** A JSON value as the Java value it holds (String, Integer, Double, Boolean, Json.Dict, Json.Array). */
	@Nullable
	private static Object plain(@Nullable Object value) {
		// Non-Json values pass through as they are; any other Json type gives null.
		if (!(value instanceof Json)) return value;
		Json json = (Json) value;
		switch (json.getType()) {
			case Json.STRING: return json.asString();
			case Json.BOOL: return json.asBool();
			case Json.INT: return json.asInt();
			case Json.REAL: return json.asDouble();
			case Json.DICT: return json.asDict();
			case Json.ARRAY: return json.asArray();
			default: return null;
		}
	}
}
