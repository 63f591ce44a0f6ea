/*
 * Holds one count of microseconds and converts it to and from milliseconds and Date. The factories
 * multiply millisecond sources by 1000, and ordering, equality and hashing all use only that
 * count, so they agree with each other.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Date;

/**
 * A point in time with microsecond precision.
 */
public final class Timestamp implements Comparable<Timestamp>, Serializable {
	private final long mMicroseconds;

	private Timestamp(long microseconds) {
		mMicroseconds = microseconds;
	}

	@NonNull
	public static Timestamp now() {
		// The clock has only millisecond resolution, so the last three digits of the result are
		// always zero; 1234 ms becomes 1234000 µs.
		return fromMicroseconds(System.currentTimeMillis() * 1000);
	}

	@NonNull
	public static Timestamp fromMicroseconds(long microseconds) {
		return new Timestamp(microseconds);
	}

	@NonNull
	public static Timestamp fromDate(@NonNull Date date) {
		return new Timestamp(date.getTime() * 1000);
	}

	public long toMicroseconds() {
		return mMicroseconds;
	}

	public long toMilliseconds() {
		// Integer division truncates toward zero, so 1999 µs gives 1 ms and -1500 µs gives -1 ms;
		// toDate inherits this truncation.
		return mMicroseconds / 1000;
	}

	@NonNull
	public Date toDate() {
		return new Date(toMilliseconds());
	}

	@Override
	public int compareTo(@NonNull Timestamp other) {
		return Long.compare(mMicroseconds, other.mMicroseconds);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof Timestamp && ((Timestamp) o).mMicroseconds == mMicroseconds;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mMicroseconds);
	}
}
