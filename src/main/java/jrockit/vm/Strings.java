/*
 * Non-instantiable holder of one native method mapping a long handle to a String.
 */
package jrockit.vm;

public final class Strings {

	private Strings() {
		// Utility class
	}

	public static native String getString(long handle);
}
