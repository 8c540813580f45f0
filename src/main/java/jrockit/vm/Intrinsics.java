/*
 * Groups static native methods for processor-level operations, which have no Java body here, plus
 * the int codes passed to them. PREFETCH_* values are the level argument of prefetch and MEMBAR_*
 * values the mode of membar. Memory's volatile accessors call membar with MEMBAR_RELEASE after
 * each store and MEMBAR_ACQUIRE before each load.
 */
package jrockit.vm;

public final class Intrinsics {

	public static final int PREFETCH_HIGHEST = 0;
	public static final int PREFETCH_HIGHER = 1;
	public static final int PREFETCH_HIGH = 2;
	public static final int PREFETCH_BASIC = 3;
	public static final int MEMBAR_RELEASE = 0;
	public static final int MEMBAR_ACQUIRE = 1;
	public static final int MEMBAR_TOTAL = 2;

	private Intrinsics() {
		// Utility class
	}

	public static native void microPause();

	public static native long getCPUTimeStamp();

	public native static boolean cmpugt(long a, long b);

	public static native void prefetch(Object obj);

	public static native void prefetch(Object obj, int offset);

	public static native void prefetch(Object obj, int offset, int level);

	public static native void prefetch(long adr);

	public static native void prefetch(long adr, int offset);

	public static native void prefetch(long adr, int offset, int level);

	public static native void membar(int mode);

	public static native void nop(int times);
}
