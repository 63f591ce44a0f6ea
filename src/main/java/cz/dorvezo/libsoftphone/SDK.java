package cz.dorvezo.libsoftphone;

/**
 * Library-wide switches.
 */
public final class SDK {
	/** Whether the library runs as a debugging build (web contents debugging and the like). */
	public static boolean debug;

	/**
	 * Holds only static switches, so it is never instantiated.
	 */
	private SDK() {
	}
}
