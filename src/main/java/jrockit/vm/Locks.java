/*
 * Non-instantiable holder of native hash-code, unmatched monitor enter and exit, and park and
 * unpark methods; none has a Java body.
 */
package jrockit.vm;

public final class Locks {

	private Locks() {
		// Utility class
	}

	public static native int getPrimitiveHashCode(Object obj);

	public static native void monitorEnterUnmatched(Object obj);

	public static native void monitorExitUnmatched(Object obj);

	public static native void park(boolean isAbsolute, long time);

	public static native void unpark(Object thread);
}
