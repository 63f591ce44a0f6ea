package cz.dorvezo.ali;

import androidx.annotation.NonNull;

/**
 * A place in the code: the method that created it, or with {@link #up()} that method's caller.
 */
public class Location {
	@NonNull private final StackTraceElement[] mStack;
	/**
	 * Frame 0 is this constructor, so depth 1 names the code that created the Location.
	 */
	private int mDepth = 1;

	public Location() {
		mStack = new Throwable().getStackTrace();
	}

	/** Moves to the caller of the current place. */
	@NonNull
	public Location up() {
		// This stops at the outermost frame and never moves past it.
		if (mDepth + 1 < mStack.length) {
			mDepth++;
		}
		return this;
	}

	@NonNull
	@Override
	public String toString() {
		return mDepth < mStack.length ? mStack[mDepth].toString() : "?";
	}
}
