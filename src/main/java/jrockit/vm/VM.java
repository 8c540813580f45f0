/*
 * Non-instantiable holder of one native method that looks up a String property by key.
 */
package jrockit.vm;

public final class VM {

	private VM() {
		// Utility class
	}

	public static native String getProperty(String key);
}
