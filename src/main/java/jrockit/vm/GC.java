/*
 * Non-instantiable holder of one native, argument-less method, runFullGc.
 */
package jrockit.vm;

public final class GC {

	private GC() {
		// Utility class
	}

	public static native void runFullGc();
}
