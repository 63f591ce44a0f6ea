/*
 * Keeps an account's counts of new and old voicemail messages in an immutable record nested in a
 * class that cannot be instantiated.
 */
package cz.dorvezo.libsoftphone.data;

/**
 * Voicemail box state of an account.
 */
public final class Voicemail {
	private Voicemail() {
	}

	public static class Record {
		public final int newMessages;
		public final int oldMessages;

		public Record(int newMessages, int oldMessages) {
			this.newMessages = newMessages;
			this.oldMessages = oldMessages;
		}
	}
}
