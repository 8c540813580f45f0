/*
 * Exercises Memory's typed reads and writes on native memory from allocateMemory, and on objects
 * at offsets from Reflect.getFieldOffset. It also covers compare-and-swap, swap, reallocation,
 * copying and filling. Further cases check array lengths and data addresses, static variables
 * reached through the class, byte swapping, the direct-memory ceiling read from a system property,
 * and size and hash queries.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MemoryTest {

  /**
   * One instance field of each type plus two statics, so every typed accessor has a target that
   * can be read back directly.
   */
  static class Fields {
    Object o;
    long l;
    int i;
    short s;
    char c;
    byte b;
    boolean z;
    double d;
    float f;
    static int count;
    static long total;
  }

  /**
   * For a static field, the offset is relative to the class's statics, so callers add getStatVars
   * to it.
   */
  private static long offset(String name) throws NoSuchFieldException {
    return Reflect.getFieldOffset(Fields.class.getDeclaredField(name));
  }

  @Test
  void nativeMemoryOfEveryType() {
    // The 64-byte layout is long at 0, int 8, short 12, char 14, byte 16, boolean 17, double 24,
    // float 32, address 40 and object 48, with no two overlapping.
    long a = Memory.allocateMemory(64);
    Memory.setLong(a, 0x0102030405060708L);
    Memory.setInt(a, 8, -5);
    Memory.setShort(a, 12, (short) -2);
    Memory.setChar(a, 14, 'x');
    Memory.setByte(a, 16, (byte) -1);
    Memory.setBoolean(a, 17, true);
    Memory.setDouble(a, 24, 2.5);
    Memory.setFloat(a, 32, 1.5f);
    Memory.setAddress(a, 40, a);
    Memory.setObject(a, 48, "ref");
    // The reads mix the (address + offset) and (address, offset) forms, and each must reach the
    // bytes that were written.
    assertEquals(0x0102030405060708L, Memory.getLong(a));
    assertEquals(-5, Memory.getInt(a + 8));
    assertEquals(-2, Memory.getShort(a, 12));
    assertEquals('x', Memory.getChar(a + 14));
    assertEquals(-1, Memory.getByte(a, 16));
    // The stored byte -1 reads as 255 unsigned.
    assertEquals(255, Memory.getUByte(a, 16));
    assertTrue(Memory.getBoolean(a + 17));
    assertEquals(2.5, Memory.getDouble(a + 24));
    assertEquals(1.5f, Memory.getFloatVolatile(a + 32));
    assertEquals(a, Memory.getAddress(a, 40));
    assertEquals("ref", Memory.getObject(a + 48));

    // cas returns the value it found. The first call finds -5 and stores 6. The second finds 6,
    // not -5, so it stores nothing and returns 6.
    assertEquals(-5, Memory.cas(a, 8, -5, 6));
    assertEquals(6, Memory.cas(a, 8, -5, 7));
    assertEquals((short) -2, Memory.cas(a, 12, (short) -2, (short) 9));
    // The 2-byte cas at 12 must leave the char at 14 unchanged.
    assertEquals('x', Memory.getChar(a + 14), "a short cas keeps its neighbour");
    // With a null object the offset is an address; swap stores 11 and returns the old long.
    assertEquals(0x0102030405060708L, Memory.swap(null, a, 11L));
    assertEquals(11L, Memory.getLongVolatile(a));

    // The block may move, so a is reassigned, and the int 6 at offset 8 must survive.
    a = Memory.reallocateMemory(a, 4096);
    assertEquals(6, Memory.getInt(a, 8), "reallocate keeps the contents");
    long b = Memory.allocateMemory(64);
    // b is filled with 0x5a, then 4 bytes go to the unaligned b + 1, so bytes 0 and 5 just outside
    // must still read 0x5a.
    Memory.setMemory(b, 0x5a, 64);
    Memory.copyMemory(a + 8, b + 1, 4);
    assertEquals(0x5a, Memory.getUByte(b, 0));
    assertEquals(6, Memory.getInt(b + 1));
    assertEquals(0x5a, Memory.getUByte(b, 5));
    Memory.freeMemory(a);
    Memory.freeMemory(b);
  }

  @Test
  void fieldsAndArraysInTheVmLayout() throws Exception {
    Fields f = new Fields();
    Memory.setObject(f, offset("o"), "x");
    Memory.setLongVolatile(f, offset("l"), -3L);
    Memory.setInt(f, offset("i"), 42);
    Memory.setShort(f, offset("s"), (short) 7);
    Memory.setChar(f, offset("c"), 'q');
    Memory.setByte(f, offset("b"), (byte) 0x80);
    Memory.setBoolean(f, offset("z"), true);
    Memory.setDouble(f, offset("d"), 0.25);
    Memory.setFloat(f, offset("f"), 4f);
    assertEquals("x", f.o);
    assertEquals(-3L, f.l);
    assertEquals(42, f.i);
    assertEquals(7, f.s);
    assertEquals('q', f.c);
    assertEquals((byte) 0x80, f.b);
    assertTrue(f.z);
    assertEquals(0.25, f.d);
    assertEquals(4f, f.f);
    // The byte 0x80 is -128 signed and reads as 128 unsigned.
    assertEquals(128, Memory.getUnsignedByte(f, offset("b")));
    assertEquals(42, Memory.getIntVolatile(f, offset("i")));
    assertEquals("x", Memory.cas(f, offset("o"), "x", "y"));
    assertSame("y", Memory.getObject(f, offset("o")));
    assertEquals((byte) 0x80, Memory.cas(f, offset("b"), (byte) 0x80, (byte) 1));
    assertEquals(1, f.b);

    long[] longs = {1, 2, 3, 4};
    int[] ints = new int[5];
    assertEquals(4, Memory.getArrayLength(longs));
    assertEquals(5, Memory.getArrayLength(ints));
    // In this layout, element 0 lies 16 bytes past the array's address.
    assertEquals(16, Memory.getArrayData(longs, 0) - Memory.objectAsAddress(longs));
    assertEquals(3, Memory.getLong(Memory.getArrayData(longs, 2)));
    Memory.setInt(Memory.getArrayData(ints, 4), 99);
    assertEquals(99, ints[4]);
    // The header size plus 3 * 8 reaches element 3 of longs, whose value is 4.
    assertEquals(4, Memory.getLong(longs, Memory.arrayHeaderSize() + 3 * 8));
  }

  @Test
  void volatileStoresWithTheClassGoToStatics() throws NoSuchFieldException {
    // The class is initialized before its statics address is taken. Passing the class as the
    // object sends the volatile stores to its static fields.
    Reflect.IClass.ensureInitialized(Fields.class);
    long statics = Reflect.IClass.getStatVars(Fields.class);
    Memory.setIntVolatile(Fields.class, statics + offset("count"), 321);
    Memory.setLongVolatile(Fields.class, statics + offset("total"), 654L);
    assertEquals(321, Fields.count);
    assertEquals(654L, Fields.total);
  }

  @Test
  void byteOrder() {
    // The expected values assume a little-endian host, where hton and ntoh reverse the bytes of
    // 16- and 64-bit values just as bswap does for 32 bits.
    assertEquals(0x78563412, Memory.bswap(0x12345678));
    assertEquals((short) 0x3412, Memory.ntoh((short) 0x1234));
    assertEquals('\u3412', Memory.hton('\u1234'));
    assertEquals(0x0807060504030201L, Memory.hton(0x0102030405060708L));
    // Swapping a float twice restores it, and one double swap equals reversing its raw bits.
    assertEquals(1.5f, Memory.bswap(Memory.bswap(1.5f)));
    assertEquals(Double.longBitsToDouble(Long.reverseBytes(Double.doubleToRawLongBits(3.0))),
        Memory.bswap(3.0));
  }

  @Test
  void directMemoryIsReservedUpToTheCeiling() {
    // The ceiling comes from this property. Totals are checked relative to before, since
    // reservations may already be held.
    System.setProperty("jrockit.directmemory.max", "1000");
    long before = Memory.getReservedDirectMemory();
    Memory.reserveDirectMemory(600);
    Memory.reserveDirectMemory(400);
    assertEquals(before + 1000, Memory.getReservedDirectMemory());
    // 600 + 400 fill the 1000 ceiling, so one more byte fails with this message.
    OutOfMemoryError e = assertThrows(OutOfMemoryError.class, () -> Memory.reserveDirectMemory(1));
    assertEquals("Direct buffer memory", e.getMessage());
    // Releasing 400 leaves room for 300, for 900 in all; the final release returns to before.
    Memory.unreserveDirectMemory(400);
    Memory.reserveDirectMemory(300);
    assertEquals(before + 900, Memory.getReservedDirectMemory());
    Memory.unreserveDirectMemory(900);
  }

  @Test
  void hashSizesAndIntrinsics() {
    Object o = new Object();
    assertEquals(System.identityHashCode(o), Memory.identityHashCode(o));
    assertEquals(0, Memory.identityHashCode(null));
    // Page size must be a power of two and at least 4096.
    assertTrue(Memory.pageSize() >= 4096 && Integer.bitCount(Memory.pageSize()) == 1);
    assertEquals(8, Memory.addressSize());
    assertEquals(8, Memory.baseObjectSize());
    // cmpugt compares as unsigned, so -1L is the largest value.
    assertTrue(Intrinsics.cmpugt(-1L, 1L));
    assertFalse(Intrinsics.cmpugt(1L, -1L));
    // The timestamp must not go back across a pause and a full barrier.
    long t = Intrinsics.getCPUTimeStamp();
    Intrinsics.microPause();
    Intrinsics.membar(Intrinsics.MEMBAR_TOTAL);
    assertTrue(Intrinsics.getCPUTimeStamp() >= t);
    assertNotEquals(0, Memory.objectRefSize());
  }
}
