/*
 * Exercises the Unsafe proxy through one reflectively built instance: typed field access on
 * instances and statics, compare-and-swap, native memory, sizes, class definition, allocation,
 * monitors, parking, unchecked throwing and load average.
 */
package jrockit.proxy.sun.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.AbstractList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class UnsafeTest {

  static final Unsafe U = instance();

  /**
   * The constructor is fetched as declared and made accessible; a failure becomes an Error, so
   * class initialization fails loudly instead of leaving U unset.
   */
  private static Unsafe instance() {
    try {
      Constructor<Unsafe> c = Unsafe.class.getDeclaredConstructor();
      c.setAccessible(true);
      return c.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new Error(e);
    }
  }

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
  }

  static class Statics {
    static int count = 1;
    static long big = 2;
    static Object ref = "a";
  }

  private static long off(String name) throws NoSuchFieldException {
    return U.objectFieldOffset(Fields.class.getDeclaredField(name));
  }

  @Test
  void instanceFieldsOfEveryType() throws Exception {
    Fields f = new Fields();
    // Writes mix plain, volatile and ordered forms, then reads go both ways: direct field access
    // and Unsafe getters.
    U.putObject(f, off("o"), "x");
    U.putLongVolatile(f, off("l"), 5L);
    U.putOrderedInt(f, off("i"), 6);
    U.putShort(f, off("s"), (short) 7);
    U.putCharVolatile(f, off("c"), 'c');
    U.putByte(f, off("b"), (byte) 8);
    U.putBooleanVolatile(f, off("z"), true);
    U.putDouble(f, off("d"), 9.5);
    U.putFloatVolatile(f, off("f"), 10.5f);
    assertEquals("x", f.o);
    assertEquals(5, f.l);
    assertEquals(6, f.i);
    assertEquals(7, U.getShortVolatile(f, off("s")));
    assertEquals('c', U.getChar(f, off("c")));
    assertEquals(8, U.getByteVolatile(f, off("b")));
    assertTrue(U.getBoolean(f, off("z")));
    assertEquals(9.5, U.getDoubleVolatile(f, off("d")));
    assertEquals(10.5f, U.getFloat(f, off("f")));
    assertTrue(U.compareAndSwapInt(f, off("i"), 6, 60));
    assertFalse(U.compareAndSwapInt(f, off("i"), 6, 61));
    assertTrue(U.compareAndSwapLong(f, off("l"), 5, 50));
    // An equal but distinct String fails: object CAS compares references, not equals.
    assertFalse(U.compareAndSwapObject(f, off("o"), new String("x"), "y"));
    assertTrue(U.compareAndSwapObject(f, off("o"), f.o, "y"));
    assertEquals(60, f.i);
    assertEquals(50, f.l);
    assertEquals("y", f.o);
  }

  @Test
  void staticFieldsThroughTheirBase() throws Exception {
    // Initialized first so the values read through the base are those set by the static
    // initializers.
    U.ensureClassInitialized(Statics.class);
    // Static fields are addressed as a base object plus an offset, the same pair the instance
    // accessors take.
    Object base = U.staticFieldBase(Statics.class.getDeclaredField("count"));
    long count = U.staticFieldOffset(Statics.class.getDeclaredField("count"));
    long big = U.staticFieldOffset(Statics.class.getDeclaredField("big"));
    long ref = U.staticFieldOffset(Statics.class.getDeclaredField("ref"));
    assertEquals(1, U.getInt(base, count));
    U.putInt(base, count, 11);
    U.putLongVolatile(base, big, 12);
    U.putObject(base, ref, "b");
    assertEquals(11, Statics.count);
    assertEquals(12, Statics.big);
    assertEquals("b", Statics.ref);
    assertEquals("b", U.getObjectVolatile(U.staticFieldBase(Statics.class), ref));
  }

  @Test
  void rawMemoryAndSizes() {
    long a = U.allocateMemory(32);
    long b = U.allocateMemory(32);
    // Block a holds a long at 0, an int at 8, b's address at 16 and a double at 24.
    U.putLong(a, 0x1122334455667788L);
    U.putInt(a + 8, -9);
    U.putAddress(a + 16, b);
    U.putDouble(a + 24, 0.5);
    U.setMemory(b, 32, (byte) 0);
    // copyMemory takes source then destination: 16 bytes copy the long and the int from a into
    // zeroed b.
    U.copyMemory(a, b, 16);
    assertEquals(0x1122334455667788L, U.getLong(b), "copies from source to destination");
    assertEquals(-9, U.getInt(b + 8));
    assertEquals(b, U.getAddress(a + 16));
    U.putByte(b + 20, (byte) 3);
    U.putChar(b + 22, 'z');
    U.putFloat(b + 24, 2f);
    assertEquals(3, U.getByte(b + 20));
    assertEquals('z', U.getChar(b + 22));
    assertEquals(2f, U.getFloat(b + 24));
    // Reallocation keeps the old contents, so the double at offset 24 survives the move to 1024
    // bytes.
    a = U.reallocateMemory(a, 1024);
    assertEquals(0.5, U.getDouble(a + 24));
    U.freeMemory(a);
    U.freeMemory(b);

    assertEquals(8, U.addressSize());
    assertTrue(U.pageSize() >= 4096);
    // A long[] has a 16-byte header and 8 bytes per element; char[] uses 2.
    assertEquals(16, U.arrayBaseOffset(long[].class));
    assertEquals(8, U.arrayIndexScale(long[].class));
    assertEquals(2, U.arrayIndexScale(char[].class));
    // Null gives NullPointerException and a non-array class IllegalArgumentException;
    // fieldOffset(null) and tryMonitorEnter are expected to throw InternalError.
    assertThrows(NullPointerException.class, () -> U.arrayIndexScale(null));
    assertThrows(IllegalArgumentException.class, () -> U.arrayIndexScale(String.class));
    assertThrows(InternalError.class, () -> U.fieldOffset(null));
    assertThrows(InternalError.class, () -> U.tryMonitorEnter(this));
  }

  /** An empty public class of that name. */
  private static byte[] bytes(String name) {
    ClassWriter w = new ClassWriter(0);
    w.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name.replace('.', '/'), null, "java/lang/Object", null);
    w.visitEnd();
    return w.toByteArray();
  }

  @Test
  void classesAndInstances() throws Exception {
    ClassLoader loader = new ClassLoader(null) { };
    String name = getClass().getName() + "Generated";
    byte[] b = bytes(name);
    // Same bytes, two loaders: the explicit one with a null parent and, through the four-argument
    // form, the caller's loader; each gets its own Class.
    Class<?> defined = U.defineClass(name, b, 0, b.length, loader, null);
    assertSame(loader, defined.getClassLoader());
    assertEquals(name, defined.getName());
    Class<?> byCaller = U.defineClass(name, b, 0, b.length);
    assertNotSame(defined, byCaller);
    assertSame(getClass().getClassLoader(), byCaller.getClassLoader());
    // Class.forName uses the caller's loader, so it finds the second definition.
    assertSame(byCaller, Class.forName(name));

    assertSame(Fields.class, U.allocateInstance(Fields.class).getClass());
    assertThrows(InstantiationException.class, () -> U.allocateInstance(AbstractList.class));
    assertThrows(InstantiationException.class, () -> U.allocateInstance(Runnable.class));
    assertThrows(InstantiationException.class, () -> U.allocateInstance(int[].class));
    assertThrows(InstantiationException.class, () -> U.allocateInstance(int.class));
  }

  @Test
  void monitorsParkingExceptionsAndLoad() throws Exception {
    Object lock = new Object();
    AtomicBoolean entered = new AtomicBoolean();
    // Entered twice, so one exit still leaves the lock held and the other thread blocked.
    U.monitorEnter(lock);
    U.monitorEnter(lock);
    Thread other = new Thread(() -> {
      U.monitorEnter(lock);
      entered.set(true);
      U.monitorExit(lock);
    });
    other.start();
    other.join(200);
    U.monitorExit(lock);
    other.join(200);
    assertFalse(entered.get(), "still held once");
    U.monitorExit(lock);
    other.join();
    assertTrue(entered.get());

    Thread self = Thread.currentThread();
    // unpark before park leaves a permit, so the relative 10-second park returns at once.
    U.unpark(self);
    long start = System.nanoTime();
    U.park(false, TimeUnit.SECONDS.toNanos(10));
    assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5), "the permit was there");
    // With isAbsolute true the time is a wall-clock deadline in milliseconds, 50 ms ahead.
    U.park(true, System.currentTimeMillis() + 50);

    assertThrows(IOException.class, () -> U.throwException(new IOException("checked")));
    double[] load = new double[3];
    // Asking for 2 samples fills two slots and returns 2.
    assertEquals(2, U.getLoadAverage(load, 2));
    assertTrue(load[0] >= 0);
  }
}
