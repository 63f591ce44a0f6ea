package cz.dorvezo.ali;

/**
 * Identifies a request that runs on and reports through its callback (a rate query, a file transfer).
 */
public class Handle {
	/**
	 * Protected: only subclasses and this package create handles. A Void parameter can only be
	 * passed null.
	 */
	protected Handle(Void v) {
	}
}
