/*
 * Null-tolerant equality and membership tests built on Objects.equals, so null matches only null
 * and a null array contains nothing.
 */
package cz.dorvezo.ali;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Helpers on plain values.
 */
public class Util {
	public static <T> boolean contains(@Nullable T[] array, @Nullable T value) {
		if (array != null) {
			for (T item : array) {
				if (Objects.equals(item, value)) return true;
			}
		}
		return false;
	}

	public static boolean equals(@Nullable Object a, @Nullable Object b) {
		return Objects.equals(a, b);
	}
}
