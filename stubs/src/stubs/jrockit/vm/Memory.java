/*
 * Stand-in for the VM's natives of jrockit.vm.Memory (see README): accesses in the VM's layout,
 * translated by stubs.Heap; raw addresses are real native memory (sun.misc.Unsafe).
 */
package stubs.jrockit.vm;

import stubs.Heap;
import stubs.Heap.Place;

public final class Memory {

  private static final sun.misc.Unsafe U = Heap.UNSAFE;

  private Memory() {
  }

  public static Object getObject(Object obj, long offset) {
    Place p = Heap.at(obj, offset);
    return p.base == null ? Heap.objectAt(U.getLong(null, p.offset)) : U.getObject(p.base, p.offset);
  }

  public static Object getObject(long adr, long offset) {
    return getObject(null, adr + offset);
  }

  public static void setObject(Object obj, long offset, Object value) {
    Place p = Heap.at(obj, offset);
    if (p.base == null) {
      U.putLong(null, p.offset, Heap.objectAddress(value));
    } else {
      U.putObject(p.base, p.offset, value);
    }
  }

  public static void setObject(long adr, long offset, Object value) {
    setObject((Object) null, adr + offset, value);
  }

  public static long getAddress(Object obj, long offset) {
    Place p = Heap.at(obj, offset);
    return U.getLong(p.base, p.offset);
  }

  public static long getAddress(long adr, long offset) {
    return getAddress(null, adr + offset);
  }

  public static void setAddress(Object obj, long offset, long value) {
    Place p = Heap.at(obj, offset);
    U.putLong(p.base, p.offset, value);
  }

  public static void setAddress(long adr, long offset, long value) {
    setAddress(null, adr + offset, value);
  }

  public static long getLong(Object obj, long offset) {
    Place p = Heap.at(obj, offset);
    return U.getLong(p.base, p.offset);
  }

  public static long getLong(long adr, long offset) {
    return getLong(null, adr + offset);
  }

  public static void setLong(Object obj, long offset, long value) {
    Place p = Heap.at(obj, offset);
    U.putLong(p.base, p.offset, value);
  }

  public static void setLong(long adr, long offset, long value) {
    setLong(null, adr + offset, value);
  }

  public static int getInt(Object obj, long offset) {
    Place p = Heap.at(obj, offset);
    return U.getInt(p.base, p.offset);
  }

  public static int getInt(long adr, long offset) {
    return getInt(null, adr + offset);
  }

  public static void setInt(Object obj, long offset, int value) {
    Place p = Heap.at(obj, offset);
    U.putInt(p.base, p.offset, value);
  }

  public static void setInt(long adr, long offset, int value) {
    setInt(null, adr + offset, value);
  }

  public static short getShort(Object obj, long offset) {
    Place p = Heap.at(obj, offset);
    return U.getShort(p.base, p.offset);
  }

  public static short getShort(long adr, long offset) {
    return getShort(null, adr + offset);
  }

  public static void setShort(Object obj, long offset, short value) {
    Place p = Heap.at(obj, offset);
    U.putShort(p.base, p.offset, value);
  }

  public static void setShort(long adr, long offset, short value) {
    setShort(null, adr + offset, value);
  }

  public static char getChar(Object obj, long offset) {
    Place p = Heap.at(obj, offset);
    return U.getChar(p.base, p.offset);
  }

  public static char getChar(long adr, long offset) {
    return getChar(null, adr + offset);
  }

  public static void setChar(Object obj, long offset, char value) {
    Place p = Heap.at(obj, offset);
    U.putChar(p.base, p.offset, value);
  }

  public static void setChar(long adr, long offset, char value) {
    setChar(null, adr + offset, value);
  }

  public static byte getByte(Object obj, long offset) {
    Place p = Heap.at(obj, offset);
    return U.getByte(p.base, p.offset);
  }

  public static byte getByte(long adr, long offset) {
    return getByte(null, adr + offset);
  }

  public static void setByte(Object obj, long offset, byte value) {
    Place p = Heap.at(obj, offset);
    U.putByte(p.base, p.offset, value);
  }

  public static void setByte(long adr, long offset, byte value) {
    setByte(null, adr + offset, value);
  }

  public static boolean getBoolean(Object obj, long offset) {
    Place p = Heap.at(obj, offset);
    return U.getBoolean(p.base, p.offset);
  }

  public static boolean getBoolean(long adr, long offset) {
    return getBoolean(null, adr + offset);
  }

  public static void setBoolean(Object obj, long offset, boolean value) {
    Place p = Heap.at(obj, offset);
    U.putBoolean(p.base, p.offset, value);
  }

  public static void setBoolean(long adr, long offset, boolean value) {
    setBoolean(null, adr + offset, value);
  }

  public static double getDouble(Object obj, long offset) {
    Place p = Heap.at(obj, offset);
    return U.getDouble(p.base, p.offset);
  }

  public static double getDouble(long adr, long offset) {
    return getDouble(null, adr + offset);
  }

  public static void setDouble(Object obj, long offset, double value) {
    Place p = Heap.at(obj, offset);
    U.putDouble(p.base, p.offset, value);
  }

  public static void setDouble(long adr, long offset, double value) {
    setDouble(null, adr + offset, value);
  }

  public static float getFloat(Object obj, long offset) {
    Place p = Heap.at(obj, offset);
    return U.getFloat(p.base, p.offset);
  }

  public static float getFloat(long adr, long offset) {
    return getFloat(null, adr + offset);
  }

  public static void setFloat(Object obj, long offset, float value) {
    Place p = Heap.at(obj, offset);
    U.putFloat(p.base, p.offset, value);
  }

  public static void setFloat(long adr, long offset, float value) {
    setFloat(null, adr + offset, value);
  }

  public static int getUnsignedByte(Object obj, long offset) {
    return getByte(obj, offset) & 0xff;
  }

  public static int getUByte(long adr, long offset) {
    return getByte(adr, offset) & 0xff;
  }

  /** Object stores to statics come with the class; offset is the address in its statics block. */
  public static void setObject(Class<?> clazz, long offset, Object value) {
    setObject((Object) clazz, offset, value);
  }

  public static void setAddress(long adr, long offset, Object value) {
    setAddress(adr, offset, Heap.objectAddress(value));
  }

  // cas returns the value found; it equals old when new1 was stored.

  public static long cas(Object obj, long offset, long old, long new1) {
    Place p = Heap.at(obj, offset);
    while (true) {
      long found = U.getLongVolatile(p.base, p.offset);
      if (found != old || U.compareAndSwapLong(p.base, p.offset, old, new1)) {
        return found;
      }
    }
  }

  public static int cas(Object obj, long offset, int old, int new1) {
    return cas(Heap.at(obj, offset), old, new1);
  }

  private static int cas(Place p, int old, int new1) {
    while (true) {
      int found = U.getIntVolatile(p.base, p.offset);
      if (found != old || U.compareAndSwapInt(p.base, p.offset, old, new1)) {
        return found;
      }
    }
  }

  /** A short or byte is swapped inside the aligned int that holds it (little-endian). */
  private static int casPart(Place p, int bits, int old, int new1) {
    long word = p.offset & ~3L;
    int shift = (int) (p.offset - word) * 8;
    int mask = (int) ((1L << bits) - 1) << shift;
    Place w = new Place(p.base, word);
    while (true) {
      int found = U.getIntVolatile(w.base, w.offset);
      int part = (found & mask) >>> shift;
      if (part != (old & (mask >>> shift))) {
        return part;
      }
      int updated = (found & ~mask) | ((new1 << shift) & mask);
      if (cas(w, found, updated) == found) {
        return part;
      }
    }
  }

  public static short cas(Object obj, long offset, short old, short new1) {
    return (short) casPart(Heap.at(obj, offset), 16, old, new1);
  }

  public static byte cas(Object obj, long offset, byte old, byte new1) {
    return (byte) casPart(Heap.at(obj, offset), 8, old, new1);
  }

  public static Object cas(Object obj, long offset, Object old, Object new1) {
    Place p = Heap.at(obj, offset);
    if (p.base == null) {
      return Heap.objectAt(cas(null, p.offset, Heap.objectAddress(old), Heap.objectAddress(new1)));
    }
    while (true) {
      Object found = U.getObjectVolatile(p.base, p.offset);
      if (found != old || U.compareAndSwapObject(p.base, p.offset, old, new1)) {
        return found;
      }
    }
  }

  public static long cas(long adr, long offset, long old, long new1) {
    return cas(null, adr + offset, old, new1);
  }

  public static int cas(long adr, long offset, int old, int new1) {
    return cas(null, adr + offset, old, new1);
  }

  public static short cas(long adr, long offset, short old, short new1) {
    return cas(null, adr + offset, old, new1);
  }

  public static byte cas(long adr, long offset, byte old, byte new1) {
    return cas(null, adr + offset, old, new1);
  }

  public static Object cas(long adr, long offset, Object old, Object new1) {
    return cas(null, adr + offset, old, new1);
  }

  public static int bswap(int value) {
    return Integer.reverseBytes(value);
  }

  public static short bswap(short value) {
    return Short.reverseBytes(value);
  }

  public static char bswap(char value) {
    return Character.reverseBytes(value);
  }

  public static long bswap(long value) {
    return Long.reverseBytes(value);
  }

  public static long allocateMemory(long size) {
    return U.allocateMemory(size);
  }

  public static long reallocateMemory(long adr, long size) {
    return U.reallocateMemory(adr, size);
  }

  public static void freeMemory(long adr) {
    U.freeMemory(adr);
  }

  /** Raw memory is copied at once; a range in a block that stands for an object, byte by byte. */
  public static void copyMemory(long srcAdr, long dstAdr, long bytes) {
    if (Heap.at(srcAdr).base == null && Heap.at(dstAdr).base == null) {
      U.copyMemory(srcAdr, dstAdr, bytes);
      return;
    }
    for (long i = 0; i < bytes; i++) {
      setByte(dstAdr, i, getByte(srcAdr, i));
    }
  }

  public static void setMemory(long adr, int value, long bytes) {
    if (Heap.at(adr).base == null) {
      U.setMemory(adr, bytes, (byte) value);
      return;
    }
    for (long i = 0; i < bytes; i++) {
      setByte(adr, i, (byte) value);
    }
  }

  public static int pageSize() {
    return U.pageSize();
  }

  public static long objectAsAddress(Object anObject) {
    return Heap.objectAddress(anObject);
  }
}
