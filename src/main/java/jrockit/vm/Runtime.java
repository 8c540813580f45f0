/*
 * Non-instantiable holder of one native method filling a double array for a given element count.
 */
package jrockit.vm;

public final class Runtime {

	private Runtime() {
		// Utility class
	}

	public static native int getLoadAverage(double[] loadavg, int nelem);
}
