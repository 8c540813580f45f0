/*
 * Reads and writes typed values either inside a Java object at a byte offset or at a native
 * address plus offset, and adds compare-and-swap, byte swapping, native allocation and fixed
 * layout sizes (8-byte object header, 16-byte array header). The Java-bodied methods are thin
 * layers over the natives: single-address forms pass offset 0, volatile forms put an
 * Intrinsics.membar call around a plain access, swap loops on cas, and getArrayData adds the
 * header and a scaled index to objectAsAddress. It also keeps a lock-guarded total of reserved
 * direct memory, checked against a limit read once from the jrockit.directmemory.max VM property.
 */
package jrockit.vm;

public final class Memory {

	/**
	 * Limit in bytes used by reserveDirectMemory. The value -1 means it has not been read yet; the
	 * first reservation replaces it with the parsed property or with Long.MAX_VALUE.
	 */
	private static volatile long maxDirectMemory = -1;
	/**
	 * Bytes currently reserved. It is changed only while holding the Memory.class lock, and it is
	 * volatile so that getReservedDirectMemory can read it without that lock.
	 */
	private static volatile long reservedDirectMemory = 0;

	/**
	 * Element sizes in bytes. getArrayData multiplies an index by these, so with BYTES_INT index 3
	 * becomes byte 12.
	 */
	public static final int BYTES_INT = 4;
	public static final int BYTES_FLOAT = 4;
	public static final int BYTES_DOUBLE = 8;
	public static final int BYTES_LONG = 8;
	public static final int BYTES_SHORT = 2;
	public static final int BYTES_CHAR = 2;
	public static final int BYTES_BYTE = 1;
	public static final int BYTES_BOOLEAN = 1;
	/**
	 * Fixed at 8, so addressSize returns 8 and arrayHeaderSize returns 16 no matter what the
	 * native pointer width is.
	 */
	public static final int BYTES_ADDRESS = 8;
	/**
	 * Not final and has no initializer in this class; objectRefSize returns whatever value it
	 * holds when called.
	 */
	public static int BYTES_OBJECTREF;

	private Memory() {
		// Utility class
	}

	/**
	 * Object-based accessors take offset as a byte offset from the start of obj, header included.
	 * getArrayLength relies on this by reading the length at objectHeaderSize().
	 */
	public static native Object getObject(Object obj, long offset);

	public static native long getAddress(Object obj, long offset);

	public static native long getLong(Object obj, long offset);

	public static native int getInt(Object obj, long offset);

	public static native short getShort(Object obj, long offset);

	public static native char getChar(Object obj, long offset);

	public static native byte getByte(Object obj, long offset);

	/**
	 * Returns an int rather than a byte. Its address-based counterpart is getUByte, which has no
	 * single-address convenience form below.
	 */
	public static native int getUnsignedByte(Object obj, long offset);

	public static native boolean getBoolean(Object obj, long offset);

	public static native double getDouble(Object obj, long offset);

	public static native float getFloat(Object obj, long offset);

	/**
	 * Address-based accessors take a base address and an offset. The volatile helpers below call
	 * them with base 0L and the whole address passed as offset.
	 */
	public static native Object getObject(long adr, long offset);

	public static native long getAddress(long adr, long offset);

	public static native long getLong(long adr, long offset);

	public static native int getInt(long adr, long offset);

	public static native short getShort(long adr, long offset);

	public static native char getChar(long adr, long offset);

	public static native byte getByte(long adr, long offset);

	public static native int getUByte(long adr, long offset);

	public static native boolean getBoolean(long adr, long offset);

	public static native double getDouble(long adr, long offset);

	public static native float getFloat(long adr, long offset);

	/**
	 * Each single-address getter forwards with offset 0, so getInt(a) reads the same location as
	 * getInt(a, 0).
	 */
	public static Object getObject(long adr) {
		return getObject(adr, 0);
	}

	public static long getAddress(long adr) {
		return getAddress(adr, 0);
	}

	public static long getLong(long adr) {
		return getLong(adr, 0);
	}

	public static int getInt(long adr) {
		return getInt(adr, 0);
	}

	public static short getShort(long adr) {
		return getShort(adr, 0);
	}

	public static char getChar(long adr) {
		return getChar(adr, 0);
	}

	public static byte getByte(long adr) {
		return getByte(adr, 0);
	}

	public static boolean getBoolean(long adr) {
		return getBoolean(adr, 0);
	}

	public static double getDouble(long adr) {
		return getDouble(adr, 0);
	}

	public static float getFloat(long adr) {
		return getFloat(adr, 0);
	}

	public static native void setObject(Object obj, long offset, Object value);

	/**
	 * Only setObject has a Class-typed overload. The other setXxxVolatile(Class, ...) helpers
	 * therefore resolve to the Object overloads, because a Class is an Object.
	 */
	public static native void setObject(Class clazz, long offset, Object value);

	public static native void setAddress(Object obj, long offset, long value);

	public static native void setLong(Object obj, long offset, long value);

	public static native void setInt(Object obj, long offset, int value);

	public static native void setShort(Object obj, long offset, short value);

	public static native void setChar(Object obj, long offset, char value);

	public static native void setByte(Object obj, long offset, byte value);

	public static native void setBoolean(Object obj, long offset, boolean value);

	public static native void setDouble(Object obj, long offset, double value);

	public static native void setFloat(Object obj, long offset, float value);

	public static native void setObject(long adr, long offset, Object value);

	public static native void setAddress(long adr, long offset, long value);

	public static native void setAddress(long adr, long offset, Object value);

	public static native void setLong(long adr, long offset, long value);

	public static native void setInt(long adr, long offset, int value);

	public static native void setShort(long adr, long offset, short value);

	public static native void setChar(long adr, long offset, char value);

	public static native void setByte(long adr, long offset, byte value);

	public static native void setBoolean(long adr, long offset, boolean value);

	public static native void setDouble(long adr, long offset, double value);

	public static native void setFloat(long adr, long offset, float value);

	/**
	 * Each single-address setter forwards with offset 0, mirroring the getters above.
	 */
	public static void setObject(long adr, Object value) {
		setObject(adr, 0, value);
	}

	public static void setAddress(long adr, long value) {
		setAddress(adr, 0, value);
	}

	public static void setLong(long adr, long value) {
		setLong(adr, 0, value);
	}

	public static void setInt(long adr, int value) {
		setInt(adr, 0, value);
	}

	public static void setShort(long adr, short value) {
		setShort(adr, 0, value);
	}

	public static void setChar(long adr, char value) {
		setChar(adr, 0, value);
	}

	public static void setByte(long adr, byte value) {
		setByte(adr, 0, value);
	}

	public static void setBoolean(long adr, boolean value) {
		setBoolean(adr, 0, value);
	}

	public static void setDouble(long adr, double value) {
		setDouble(adr, 0, value);
	}

	public static void setFloat(long adr, float value) {
		setFloat(adr, 0, value);
	}

	/**
	 * The store comes first and the release barrier second; every setXxxVolatile below uses this
	 * same order.
	 */
	public static void setBooleanVolatile(Object obj, long offset,
			boolean value) {
		setBoolean(obj, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setBooleanVolatile(Class clazz, long offset,
			boolean value) {
		setBoolean(clazz, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Passing 0L as the base selects the address-based setBoolean overload, with the whole address
	 * carried in offset.
	 */
	public static void setBooleanVolatile(long adr, boolean value) {
		setBoolean(0L, adr, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * The acquire barrier comes before the load; every getXxxVolatile below uses this same order.
	 */
	public static boolean getBooleanVolatile(Object obj, long offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getBoolean(obj, offset);
	}

	public static boolean getBooleanVolatile(long adr) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getBoolean(0L, adr);
	}

	public static void setByteVolatile(Object obj, long offset, byte value) {
		setByte(obj, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setByteVolatile(Class clazz, long offset, byte value) {
		setByte(clazz, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setByteVolatile(long adr, byte value) {
		setByte(0L, adr, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static byte getByteVolatile(Object obj, long offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getByte(obj, offset);
	}

	public static byte getByteVolatile(long adr) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getByte(0L, adr);
	}

	public static void setCharVolatile(Object obj, long offset, char value) {
		setChar(obj, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setCharVolatile(Class clazz, long offset, char value) {
		setChar(clazz, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setCharVolatile(long adr, char value) {
		setChar(0L, adr, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static char getCharVolatile(Object obj, long offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getChar(obj, offset);
	}

	public static char getCharVolatile(long adr) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getChar(0L, adr);
	}

	public static void setShortVolatile(Object obj, long offset, short value) {
		setShort(obj, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setShortVolatile(Class clazz, long offset, short value) {
		setShort(clazz, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setShortVolatile(long adr, short value) {
		setShort(0L, adr, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static short getShortVolatile(Object obj, long offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getShort(obj, offset);
	}

	public static short getShortVolatile(long adr) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getShort(0L, adr);
	}

	public static void setIntVolatile(Object obj, long offset, int value) {
		setInt(obj, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setIntVolatile(Class clazz, long offset, int value) {
		setInt(clazz, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setIntVolatile(long adr, int value) {
		setInt(0L, adr, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static int getIntVolatile(Object obj, long offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getInt(obj, offset);
	}

	public static int getIntVolatile(long adr) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getInt(0L, adr);
	}

	public static void setFloatVolatile(Object obj, long offset, float value) {
		setFloat(obj, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setFloatVolatile(Class clazz, long offset, float value) {
		setFloat(clazz, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setFloatVolatile(long adr, float value) {
		setFloat(0L, adr, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static float getFloatVolatile(Object obj, long offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getFloat(obj, offset);
	}

	public static float getFloatVolatile(long adr) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getFloat(0L, adr);
	}

	public static void setDoubleVolatile(Object obj, long offset, double value) {
		setDouble(obj, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setDoubleVolatile(Class clazz, long offset, double value) {
		setDouble(clazz, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setDoubleVolatile(long adr, double value) {
		setDouble(0L, adr, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static double getDoubleVolatile(Object obj, long offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getDouble(obj, offset);
	}

	public static double getDoubleVolatile(long adr) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getDouble(0L, adr);
	}

	public static void setObjectVolatile(Object obj, long offset, Object value) {
		setObject(obj, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Unlike the other Class forms, this one reaches the Class-typed setObject overload, because
	 * that overload is more specific than the Object one.
	 */
	public static void setObjectVolatile(Class clazz, long offset, Object value) {
		setObject(clazz, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setObjectVolatile(long adr, Object value) {
		setObject(0L, adr, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static Object getObjectVolatile(Object obj, long offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getObject(obj, offset);
	}

	public static Object getObjectVolatile(long adr) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getObject(0L, adr);
	}

	public static void setLongVolatile(Object obj, long offset, long value) {
		setLong(obj, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setLongVolatile(Class clazz, long offset, long value) {
		setLong(clazz, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static void setLongVolatile(long adr, long value) {
		setLong(0L, adr, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	public static long getLongVolatile(Object obj, long offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getLong(obj, offset);
	}

	public static long getLongVolatile(long adr) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getLong(0L, adr);
	}

	/*
	 * The returned value is the value that was in memory at the time of the
	 * atomic access. If the returned value is 'old', the operation succeeded.
	 */
	public static native long cas(Object obj, long offset, long old, long new1);

	/**
	 * The overload is chosen by the static types of old and new1, so int arguments reach this
	 * form. swap(Object, long, int) depends on that.
	 */
	public static native int cas(Object obj, long offset, int old, int new1);

	public static native short cas(Object obj, long offset, short old, short new1);

	public static native byte cas(Object obj, long offset, byte old, byte new1);

	public static native Object cas(Object obj, long offset, Object old,
			Object new1);

	public static native long cas(long adr, long offset, long old, long new1);

	public static native int cas(long adr, long offset, int old, int new1);

	public static native short cas(long adr, long offset, short old, short new1);

	public static native byte cas(long adr, long offset, byte old, byte new1);

	public static native Object cas(long adr, long offset, Object old,
			Object new1);

	/**
	 * Retries until the value it read is still in memory at cas time, then returns that previous
	 * value. Example: memory holds 5 and value is 9; cas(5, 9) returns 5, so the loop ends and 5
	 * is returned. If another writer stored 7 in between, cas returns 7, which is not 5, so the
	 * loop reads again.
	 */
	public static long swap(Object obj, long offset, long value) {
		long oldValue;
		do {
			oldValue = getLong(obj, offset);
		} while (cas(obj, offset, oldValue, value) != oldValue);
		return oldValue;
	}

	/**
	 * Same read-then-cas loop as the long form, using the int cas overload.
	 */
	public static int swap(Object obj, long offset, int value) {
		int oldValue;
		do {
			oldValue = getInt(obj, offset);
		} while (cas(obj, offset, oldValue, value) != oldValue);
		return oldValue;
	}

	/**
	 * The address is the object address plus the 16-byte header plus the scaled index. Example for
	 * int[] with index 3: base + 16 + 4*3 = base + 28. index is not checked against the array
	 * length.
	 */
	public static long getArrayData(long[] arr, long index) {
		return objectAsAddress(arr) + arrayHeaderSize() + (BYTES_LONG * index);
	}

	public static long getArrayData(int[] arr, long index) {
		return objectAsAddress(arr) + arrayHeaderSize() + (BYTES_INT * index);
	}

	public static long getArrayData(short[] arr, long index) {
		return objectAsAddress(arr) + arrayHeaderSize() + (BYTES_SHORT * index);
	}

	public static long getArrayData(char[] arr, long index) {
		return objectAsAddress(arr) + arrayHeaderSize() + (BYTES_CHAR * index);
	}

	public static long getArrayData(byte[] arr, long index) {
		return objectAsAddress(arr) + arrayHeaderSize() + (BYTES_BYTE * index);
	}

	/**
	 * Booleans are laid out as one byte each here, so index n lies n bytes past the header.
	 */
	public static long getArrayData(boolean[] arr, long index) {
		return objectAsAddress(arr) + arrayHeaderSize()
				+ (BYTES_BOOLEAN * index);
	}

	public static long getArrayData(double[] arr, long index) {
		return objectAsAddress(arr) + arrayHeaderSize() + (BYTES_DOUBLE * index);
	}

	public static long getArrayData(float[] arr, long index) {
		return objectAsAddress(arr) + arrayHeaderSize() + (BYTES_FLOAT * index);
	}

	// --- Byte-swap functions
	public static native int bswap(int value);

	public static native short bswap(short value);

	public static native char bswap(char value);

	public static native long bswap(long value);

	/**
	 * Works through the raw bit pattern, swaps it as an int and converts it back. Raw bits keep
	 * NaN payloads intact instead of collapsing them to one canonical NaN.
	 */
	public static float bswap(float value) {
		return Float.intBitsToFloat(bswap(Float.floatToRawIntBits(value)));
	}

	public static double bswap(double value) {
		return Double.longBitsToDouble(bswap(Double.doubleToRawLongBits(value)));
	}

	// --- Network order interpretations
	public static int ntoh(int n) {
		return bswap(n);
	}

	public static short ntoh(short n) {
		return bswap(n);
	}

	public static char ntoh(char n) {
		return bswap(n);
	}

	public static long ntoh(long n) {
		return bswap(n);
	}

	// --- Host order interpretations
	public static int hton(int h) {
		return bswap(h);
	}

	public static short hton(short h) {
		return bswap(h);
	}

	public static char hton(char h) {
		return bswap(h);
	}

	public static long hton(long h) {
		return bswap(h);
	}

	// --- Runtime specific
	public static int getArrayLength(Object array) {
		// The length is read as an int straight after the 8-byte object header, inside the 16-byte
		// array header.
		return getInt(array, objectHeaderSize());
	}

	/**
	 * Reserves size bytes against maxDirectMemory. On a shortfall it triggers a full GC, waits,
	 * and tries exactly once more before throwing.
	 */
	public static void reserveDirectMemory(long size) {
		synchronized (Memory.class) {
			// Get the overall maximum of direct memory we can allocate
			if (maxDirectMemory < 0) {
				String maxDM = VM.getProperty("jrockit.directmemory.max");

				/*
				 * By default we will not constrain the amount of direct
				 * memory to anything less than the address space can
				 * handle.
				 */
				if (maxDM == null) {
					maxDirectMemory = Long.MAX_VALUE;
				} else {
					// Long.parseLong throws NumberFormatException on text that is not a number.
					// The field then stays -1, and the next call reads the property again.
					maxDirectMemory = Long.parseLong(maxDM);
				}
			}

			/*
			 * If we have room, then return without a problem
			 */
			if (size <= (maxDirectMemory - reservedDirectMemory)) {
				reservedDirectMemory += size;
				return;
			}
		}

		/*
		 * If we do not have room then gc all remaining references of direct
		 * buffers so that the cleaning of buffers can run away and then free
		 * the memory
		 */
		GC.runFullGc();

		/*
		 * Sleep a little and see if we have room for more buffers now
		 */
		try {
			// The lock is not held during the full GC or this 100 ms sleep, so other threads can
			// call unreserveDirectMemory in the meantime.
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			// An interrupt only restores the thread's flag; the method still goes on to the second
			// check.
			Thread.currentThread().interrupt();
		}

		synchronized (Memory.class) {
			// No further retry: if the room is still too small, the caller gets an
			// OutOfMemoryError.
			if (size > (maxDirectMemory - reservedDirectMemory)) {
				throw new OutOfMemoryError("Direct buffer memory");
			}
			reservedDirectMemory += size;
		}
	}

	public static void unreserveDirectMemory(long size) {
		synchronized (Memory.class) {
			// Subtracts without checking the amount, so a caller should pass the same size it
			// reserved earlier.
			reservedDirectMemory -= size;
		}
	}

	/**
	 * Unlocked volatile read; the value may already be outdated by a reservation that is in
	 * progress.
	 */
	public static long getReservedDirectMemory() {
		return reservedDirectMemory;
	}

	// --- Raw memory allocation functions
	public static native long allocateMemory(long size);

	public static native long reallocateMemory(long adr, long size);

	public static native void freeMemory(long adr);

	public static native void releaseGlobalRef(long address);

	/**
	 * The argument order is source address, destination address, byte count.
	 */
	public static native void copyMemory(long srcAdr, long dstAdr, long bytes);

	public static native void setMemory(long adr, int value, long bytes);

	public native static int pageSize();

	public static final int addressSize() {
		return BYTES_ADDRESS;
	}

	/**
	 * The array length sits right at this offset, as getArrayLength reads it.
	 */
	public static final int objectHeaderSize() {
		return 8;
	}

	public static final int baseObjectSize() {
		return objectHeaderSize();
	}

	/**
	 * 2 * BYTES_ADDRESS = 16 bytes come before the first element. getArrayData and Memset both add
	 * this to reach element data.
	 */
	public static final int arrayHeaderSize() {
		return 2 * BYTES_ADDRESS;
	}

	/**
	 * Reports BYTES_OBJECTREF, which is separate from BYTES_ADDRESS, so a reference slot need not
	 * be address-sized.
	 */
	public static final int objectRefSize() {
		return BYTES_OBJECTREF;
	}

	public static native Object getLockToken(Object obj, int recursions);

	public static native Object getObjectFromToken(Object anObject);

	/**
	 * getArrayData builds element addresses on top of this value.
	 */
	public static native long objectAsAddress(Object anObject);

	/**
	 * A null argument yields 0 without calling Locks.
	 */
	public static int identityHashCode(Object obj) {
		if (obj == null) {
			return 0;
		}

		return Locks.getPrimitiveHashCode(obj);
	}
}
