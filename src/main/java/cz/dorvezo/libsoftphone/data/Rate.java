package cz.dorvezo.libsoftphone.data;

import androidx.annotation.Nullable;

/**
 * The price of calling a number, as the account's rate service answers it.
 */
public final class Rate {
	private Rate() {
	}

	public static class Value {
		/**
		 * Null when the service gave no price.
		 */
		@Nullable public final String formatted;

		public Value(@Nullable String formatted) {
			this.formatted = formatted;
		}
	}

	public static class Record {
		/** The rate of a plain call. */
		@Nullable public final Value call;
		/** The rate of a call through a smart (preferred) route. */
		@Nullable public final Value smartCall;

		public Record(@Nullable Value call, @Nullable Value smartCall) {
			this.call = call;
			this.smartCall = smartCall;
		}
	}
}
