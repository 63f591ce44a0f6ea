/*
 * Models a JSON value as one wrapped Java object whose runtime class decides the type code, with
 * Dict and Array holding their members and items as further Json values. Values are built through
 * of(), which Dict.put and Array.add also use to wrap whatever they are given, or read by the
 * nested Parser, a recursive-descent reader that parse() runs over the whole text. toString turns
 * a value back into text through write, quote and newLine, recursing into containers. Equality and
 * hashing go by the wrapped object, so a value's kind takes part in comparison.
 */
package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON value: a string, a number (whole or real), a boolean, an array ({@link Array}) or an object ({@link Dict}).
 * Each {@code asX()} answers the value as that kind (a number's text for {@code asString()}), or null when it is
 * another kind.
 */
public class Json implements Serializable {
	// Type codes, as getType() answers them.
	public static final int NULL = 0;
	public static final int STRING = 1;
	public static final int ARRAY = 2;
	public static final int DICT = 3;
	public static final int BOOL = 4;
	public static final int INT = 5;
	public static final int REAL = 6;

	/**
	 * Holds a String, Integer, Double, Boolean, Dict or Array; null stands for JSON null.
	 */
	@Nullable private final Object mValue;

	public Json(@Nullable String value) { mValue = value; }
	public Json(int value) { mValue = value; }
	public Json(double value) { mValue = value; }
	public Json(boolean value) { mValue = value; }
	public Json(@Nullable Dict value) { mValue = value; }
	public Json(@Nullable Array value) { mValue = value; }

	/** Wraps a string, number, boolean, Dict, Array or Json; anything else stands as its string. */
	@NonNull
	public static Json of(@Nullable Object value) {
		if (value instanceof Json) return (Json) value;
		// A null and a string both go through the String constructor, so of(null) gives a value
		// whose getType() answers NULL.
		if (value == null || value instanceof String) return new Json((String) value);
		if (value instanceof Boolean) return new Json((boolean) (Boolean) value);
		// Only int, short and byte become INT; a Long falls to the next line and becomes REAL even
		// when it fits, so 5L is written as 5.0.
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) return new Json(((Number) value).intValue());
		if (value instanceof Number) return new Json(((Number) value).doubleValue());
		if (value instanceof Dict) return new Json((Dict) value);
		if (value instanceof Array) return new Json((Array) value);
		// Any other object keeps only its toString() text and becomes a JSON string.
		return new Json(value.toString());
	}

	/** The value that the JSON text holds, or null if the text is not JSON. */
	@Nullable
	public static Json parse(@Nullable String text) {
		if (text == null) return null;
		try {
			Parser parser = new Parser(text);
			Json json = parser.value();
			parser.skipSpace();
			// Only whitespace may follow the value: for "1 2" the number stops at index 1,
			// skipSpace reaches index 2, which is short of the length 3, so null is returned.
			return parser.mPos == text.length() ? json : null;
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			return null;
		}
	}

	public int getType() {
		if (mValue instanceof String) return STRING;
		if (mValue instanceof Array) return ARRAY;
		if (mValue instanceof Dict) return DICT;
		if (mValue instanceof Boolean) return BOOL;
		if (mValue instanceof Integer) return INT;
		if (mValue instanceof Double) return REAL;
		// Reached only for a null value, as the constructors store nothing else.
		return NULL;
	}

	public boolean isString() { return getType() == STRING; }
	public boolean isArray() { return getType() == ARRAY; }
	public boolean isDict() { return getType() == DICT; }
	public boolean isBool() { return getType() == BOOL; }
	public boolean isInt() { return getType() == INT; }
	public boolean isDouble() { return getType() == REAL; }

	/**
	 * A number answers its JSON text (7 gives "7", 1.5 gives "1.5"); booleans, arrays and dicts
	 * answer null even though getString would write them.
	 */
	@Nullable public String asString() { return isString() || mValue instanceof Number ? getString() : null; }
	@Nullable public Array asArray() { return isArray() ? (Array) mValue : null; }
	@Nullable public Dict asDict() { return isDict() ? (Dict) mValue : null; }
	@Nullable public Boolean asBool() { return isBool() ? (Boolean) mValue : null; }
	@Nullable public Integer asInt() { return isInt() ? (Integer) mValue : null; }

	/** A real number, or a whole number as a real one. */
	@Nullable
	public Double asDouble() {
		// Whole numbers widen, so an INT of 3 gives 3.0; booleans are not Numbers and give null.
		return mValue instanceof Number ? ((Number) mValue).doubleValue() : null;
	}

	/** The value as text: a string as it is, any other value as its JSON text. */
	@NonNull
	public String getString() {
		// A JSON null comes out as "null", since write appends a null object as that text.
		return isString() ? (String) mValue : toString();
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Integer and Double never equal each other, so new Json(1) and new Json(1.0) differ.
		return o instanceof Json && AndroidUtil.equals(mValue, ((Json) o).mValue);
	}

	@Override
	public int hashCode() {
		return mValue == null ? 0 : mValue.hashCode();
	}

	@NonNull
	@Override
	public String toString() {
		return toString(false);
	}

	/** The JSON text, with line breaks and indents if {@code pretty}. */
	@NonNull
	public String toString(boolean pretty) {
		StringBuilder out = new StringBuilder();
		write(out, mValue, pretty, 0);
		return out.toString();
	}

	/** A JSON object: its members in the order they were put. */
	public static class Dict implements Iterable<Map.Entry<String, Json>>, Serializable {
		/**
		 * Insertion order drives output order; putting an existing key replaces the value but
		 * keeps the key's first position.
		 */
		@NonNull private final Map<String, Json> mMembers = new LinkedHashMap<>();

		/** The member's value, or null if there is no such member. */
		@Nullable
		public Json get(@NonNull String key) {
			return mMembers.get(key);
		}

		@NonNull
		public Dict put(@NonNull String key, @Nullable Object value) {
			// A null value is stored as a JSON null member, so containsKey answers true and get
			// answers a NULL-typed Json rather than null.
			mMembers.put(key, of(value));
			return this;
		}

		@Nullable
		public Json remove(@NonNull String key) {
			return mMembers.remove(key);
		}

		public boolean containsKey(@NonNull String key) {
			return mMembers.containsKey(key);
		}

		public int size() {
			return mMembers.size();
		}

		@NonNull
		@Override
		public Iterator<Map.Entry<String, Json>> iterator() {
			return mMembers.entrySet().iterator();
		}

		@Override
		public boolean equals(@Nullable Object o) {
			// Map equality ignores member order, so two dicts with the same members in another
			// order are equal.
			return o instanceof Dict && mMembers.equals(((Dict) o).mMembers);
		}

		@Override
		public int hashCode() {
			return mMembers.hashCode();
		}

		@NonNull
		@Override
		public String toString() {
			return toString(false);
		}

		@NonNull
		public String toString(boolean pretty) {
			return new Json(this).toString(pretty);
		}
	}

	/** A JSON array. */
	public static class Array implements Iterable<Json>, Serializable {
		@NonNull private final List<Json> mItems = new ArrayList<>();

		/** The item at that index, or null outside the array. */
		@Nullable
		public Json get(int index) {
			// Out-of-range indexes answer null instead of throwing; a JSON null item answers a
			// NULL-typed Json, so null here only means out of range.
			return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
		}

		@NonNull
		public Array add(@Nullable Object value) {
			mItems.add(of(value));
			return this;
		}

		public int size() {
			return mItems.size();
		}

		@NonNull
		@Override
		public Iterator<Json> iterator() {
			return mItems.iterator();
		}

		@Override
		public boolean equals(@Nullable Object o) {
			// List equality, so the same items in another order are not equal.
			return o instanceof Array && mItems.equals(((Array) o).mItems);
		}

		@Override
		public int hashCode() {
			return mItems.hashCode();
		}

		@NonNull
		@Override
		public String toString() {
			return new Json(this).toString(false);
		}
	}

	/**
	 * Containers recurse with depth + 1; for a pretty dict holding a = 1 the steps give '{',
	 * newline plus two spaces, the quoted key, ": ", 1, a newline at depth 0 and '}'.
	 */
	private static void write(@NonNull StringBuilder out, @Nullable Object value, boolean pretty, int depth) {
		if (value instanceof String) {
			quote(out, (String) value);
		} else if (value instanceof Dict) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<String, Json> member : (Dict) value) {
				if (!first) out.append(',');
				first = false;
				newLine(out, pretty, depth + 1);
				quote(out, member.getKey());
				out.append(pretty ? ": " : ":");
				write(out, member.getValue().mValue, pretty, depth + 1);
			}
			// An empty container stays on one line as {} or [] because first is still true.
			if (!first) newLine(out, pretty, depth);
			out.append('}');
		} else if (value instanceof Array) {
			out.append('[');
			boolean first = true;
			for (Json item : (Array) value) {
				if (!first) out.append(',');
				first = false;
				newLine(out, pretty, depth + 1);
				write(out, item.mValue, pretty, depth + 1);
			}
			if (!first) newLine(out, pretty, depth);
			out.append(']');
		} else {
			// Booleans, Integers, Doubles and null are appended through their own text, giving
			// true, 5, 2.5 or null.
			out.append(value);
		}
	}

	private static void newLine(@NonNull StringBuilder out, boolean pretty, int depth) {
		if (!pretty) return;
		out.append('\n');
		// Two spaces per nesting level.
		for (int i = 0; i < depth; i++) out.append("  ");
	}

	private static void quote(@NonNull StringBuilder out, @NonNull String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		out.append('"');
	}

	/** Reads one JSON value; throws IllegalArgumentException where the text is not JSON. */
	private static class Parser {
		@NonNull private final String mText;
		/**
		 * Cursor into mText; every reader advances it past what it consumed, and parse() compares
		 * it with the length at the end.
		 */
		private int mPos;

		Parser(@NonNull String text) {
			mText = text;
		}

		void skipSpace() {
			while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) mPos++;
		}

		@NonNull
		Json value() {
			skipSpace();
			// Empty or exhausted text throws IndexOutOfBoundsException here, which parse() turns
			// into null.
			char c = mText.charAt(mPos);
			if (c == '{') return new Json(dict());
			if (c == '[') return new Json(array());
			if (c == '"') return new Json(string());
			// Only the prefix is checked, so "trueX" reads true and leaves X for the caller's next
			// check to reject.
			if (mText.startsWith("true", mPos)) { mPos += 4; return new Json(true); }
			if (mText.startsWith("false", mPos)) { mPos += 5; return new Json(false); }
			if (mText.startsWith("null", mPos)) { mPos += 4; return new Json((String) null); }
			return number();
		}

		@NonNull
		Dict dict() {
			Dict dict = new Dict();
			expect('{');
			skipSpace();
			// Handles {} before the loop, which otherwise demands a key after every '{' or ','.
			if (mText.charAt(mPos) == '}') { mPos++; return dict; }
			while (true) {
				skipSpace();
				String key = string();
				skipSpace();
				expect(':');
				// A repeated key replaces the earlier value in the earlier key's position.
				dict.mMembers.put(key, value());
				skipSpace();
				if (mText.charAt(mPos) == '}') { mPos++; return dict; }
				expect(',');
			}
		}

		@NonNull
		Array array() {
			Array array = new Array();
			expect('[');
			skipSpace();
			if (mText.charAt(mPos) == ']') { mPos++; return array; }
			while (true) {
				array.mItems.add(value());
				skipSpace();
				if (mText.charAt(mPos) == ']') { mPos++; return array; }
				expect(',');
			}
		}

		@NonNull
		String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (true) {
				// Characters other than the quote and backslash are copied as they are; text that
				// ends before the closing quote throws IndexOutOfBoundsException.
				char c = mText.charAt(mPos++);
				if (c == '"') return out.toString();
				if (c != '\\') { out.append(c); continue; }
				char e = mText.charAt(mPos++);
				switch (e) {
					case 'n': out.append('\n'); break;
					case 't': out.append('\t'); break;
					case 'r': out.append('\r'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					// Reads exactly four hex digits into one char, so a character outside the
					// basic plane arrives as two escapes, one per surrogate.
					case 'u': out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16)); mPos += 4; break;
					case '"': case '\\': case '/': out.append(e); break;
					default: throw new IllegalArgumentException("Bad escape \\" + e);
				}
			}
		}

		@NonNull
		Json number() {
			int start = mPos;
			while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) mPos++;
			String number = mText.substring(start, mPos);
			if (number.isEmpty()) throw new IllegalArgumentException("Unexpected character at " + start);
			// Whole-number text becomes INT, for example "-42" gives -42.
			if (number.matches("-?\\d+")) {
				try {
					return new Json(Integer.parseInt(number));
				} catch (NumberFormatException tooLarge) {
					return new Json(Double.parseDouble(number));
				}
			}
			// A '.', exponent or '+' makes the value REAL even when whole, so "1e3" gives 1000.0.
			return new Json(Double.parseDouble(number));
		}

		void expect(char c) {
			// Fails with the expected character and position; a position at the end throws
			// IndexOutOfBoundsException from charAt instead.
			if (mText.charAt(mPos) != c) throw new IllegalArgumentException("Expected " + c + " at " + mPos);
			mPos++;
		}
	}
}
