/*
 * Tests Allocator: objects and arrays arrive zeroed with no constructor run, TLAs bump a next-free
 * pointer and clear memory ahead by chunk or per allocation, large arrays bypass the TLA,
 * finalizers still run, and the jvmtiVMObjectAllocs and memleakObjectAllocs hooks report
 * allocations once enabled.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class AllocatorTest {

  /**
   * Initializers plus a throwing constructor: an instance with every field zero or null proves
   * neither ran.
   */
  static class Point {
    int x = 5;
    long y = 6;
    Object ref = "set";

    Point() {
      throw new AssertionError("no constructor runs");
    }
  }

  static class Traced {
  }

  static class Finalizable {
    static final CountDownLatch FINALIZED = new CountDownLatch(1);

    @Override
    protected void finalize() {
      FINALIZED.countDown();
    }
  }

  /**
   * Reads a static field and, when value is non-null, replaces it; returns the old value, so null
   * can only read.
   */
  private static Object field(Class<?> c, String name, Object value) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    Object old = f.get(null);
    if (value != null) {
      f.set(null, value);
    }
    return old;
  }

  private static long tla(String what, long p) throws Exception {
    Method m = Allocator.class.getDeclaredMethod(what, long.class);
    m.setAccessible(true);
    return (long) m.invoke(null, p);
  }

  private static long tlaInfo() throws Exception {
    Method m = Allocator.class.getDeclaredMethod("getTLAInfo");
    m.setAccessible(true);
    return (long) m.invoke(null);
  }

  /** Runs the body in a new thread, so that it starts with no TLA. */
  private static void inNewThread(ThrowingRunnable body) throws Exception {
    // Failures inside the thread are rethrown as AssertionError here, so they fail the test.
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread t = new Thread(() -> {
      try {
        body.run();
      } catch (Throwable e) {
        failure.set(e);
      }
    });
    t.start();
    t.join();
    if (failure.get() != null) {
      throw new AssertionError(failure.get());
    }
  }

  interface ThrowingRunnable {
    void run() throws Exception;
  }

  @Test
  void objectsAndArraysWithoutConstructors() {
    Point p = (Point) Allocator.allocObject(Point.class);
    assertEquals(0, p.x);
    assertEquals(0, p.y);
    assertEquals(null, p.ref);
    int[] ints = (int[]) Allocator.allocArray(int[].class, 10);
    assertEquals(10, ints.length);
    assertEquals(0, ((Object[]) Allocator.allocArray(String[].class, 0)).length);
    assertThrows(NegativeArraySizeException.class, () -> Allocator.allocArray(int[].class, -1));

    // Two dimensions given for a three-level type: the outer two levels are built and the
    // innermost stay null.
    int[][][] cube = (int[][][]) Allocator.allocMultiArray(int[][][].class, new int[] {2, 3});
    assertEquals(2, cube.length);
    assertEquals(3, cube[1].length);
    assertEquals(null, cube[1][2]);
    long[][] square = (long[][]) Allocator.alloc2DimArray(Reflect.IClass.getID(long[][].class), 2, 5);
    assertEquals(5, square[1].length);

    long id = Reflect.IClass.getID(Point.class);
    assertSame(Point.class, Allocator.allocObject(id).getClass());
    assertEquals(7, ((char[]) Allocator.allocArray(Reflect.IClass.getID(char[].class), 7, true)).length);
    long cb = Reflect.IClassBlock.getCB(Reflect.IClass.getID(short[].class));
    assertEquals(3, ((short[]) Allocator.allocSlowCase(cb, 24, 3, true)).length);
  }

  @Test
  void tlaFastPathNewTlaChunksAndLargeObjects() throws Exception {
    int chunk = (int) field(Allocator.class, "CHUNK_SIZE", null);
    // CLEAR_TYPE is forced to chunk clearing and restored in finally, since it is shared static
    // state.
    int clearType = (int) field(Allocator.class, "CLEAR_TYPE", Allocator.CLEAR_CHUNKS);
    try {
      inNewThread(() -> {
        long p = tlaInfo();
        // A fresh thread has no TLA yet, so its bottom reads 0.
        assertEquals(0, tla("getTLABottom", p));
        Allocator.allocObject(Point.class);
        long bottom = tla("getTLABottom", p);
        assertNotEquals(0, bottom, "a new TLA");
        // The first Point's size, derived as next free minus bottom.
        long size = tla("getTLANextFree", p) - bottom;
        assertEquals(bottom + chunk, tla("getTLAMarker", p), "the marker moved one chunk");

        Allocator.allocObject(Point.class);
        // A second Point of the same size just bumps next free to bottom + 2 × size, leaving the
        // marker where it was.
        assertEquals(bottom + 2 * size, tla("getTLANextFree", p), "bump pointer");
        assertEquals(bottom + chunk, tla("getTLAMarker", p), "fast path: the marker stays");

        long marker = bottom + chunk;
        // The chunk past the marker is filled with 0xff; byte[chunk] crosses it, so every byte
        // from next free to the new marker must be 0 again.
        Memory.setMemory(marker, 0xff, chunk);
        Allocator.allocArray(byte[].class, chunk);
        long free = tla("getTLANextFree", p);
        assertEquals(marker + chunk, tla("getTLAMarker", p), "the marker moved chunk by chunk");
        for (long a = free; a < marker + chunk; a++) {
          assertEquals(0, Memory.getByte(a), "cleared ahead of next free");
        }

        byte[] large = (byte[]) Allocator.allocArray(byte[].class, 100_000);
        assertEquals(100_000, large.length);
        // 100,000 bytes bypass the TLA: next free does not move.
        assertEquals(free, tla("getTLANextFree", p), "a large object takes no TLA space");

        // Allocate until the bottom changes, that is, until the TLA ran out and a new one was
        // taken.
        while (tla("getTLABottom", p) == bottom) {
          Allocator.allocArray(long[].class, 500);
        }
        // The triggering long[500] sits first in the new TLA: a 16-byte header + 8 × 500 = 4016
        // bytes past its bottom.
        assertEquals(tla("getTLABottom", p) + 16 + 8 * 500, tla("getTLANextFree", p),
            "the full TLA was replaced and the array placed in the new one");
      });

      field(Allocator.class, "CLEAR_TYPE", Allocator.CLEAR_ON_ALLOC);
      inNewThread(() -> {
        long p = tlaInfo();
        Allocator.allocObject(Traced.class);
        long end = Memory.getAddress(p, Reflect.offset(3075));
        // The marker already equals the value read as end, so the whole TLA is usable at once.
        assertEquals(end, tla("getTLAMarker", p), "clearing on allocation: the whole TLA is usable");
        long free = tla("getTLANextFree", p);
        // 64 bytes at next free are dirtied; the Point placed there must read 0 at offset 8, so it
        // was cleared on allocation.
        Memory.setMemory(free, 0xff, 64);
        Allocator.allocObject(Point.class);
        assertEquals(0, Memory.getLong(free, 8), "the object was cleared as allocated");
      });
    } finally {
      field(Allocator.class, "CLEAR_TYPE", clearType);
    }
  }

  @Test
  void finalizerRunsForAnAllocatedObject() throws Exception {
    Allocator.allocObject(Finalizable.class);
    // Up to 100 rounds of gc plus a 100 ms wait, stopping as soon as finalize counts the latch
    // down.
    for (int i = 0; i < 100 && Finalizable.FINALIZED.getCount() > 0; i++) {
      System.gc();
      Finalizable.FINALIZED.await(100, TimeUnit.MILLISECONDS);
    }
    assertEquals(0, Finalizable.FINALIZED.getCount());
  }

  @Test
  @SuppressWarnings("unchecked")
  void allocationHooksAsTheirToolsSwitchThemOn() throws Exception {
    Class<?> standIn = Class.forName("stubs.jrockit.vm.Allocator");
    List<Object> allocated = (List<Object>) standIn.getField("JVMTI_ALLOCATED").get(null);
    List<Object> backtraces = (List<Object>) standIn.getField("MEMLEAK_BACKTRACES").get(null);
    // The leak hook reads a native int counter, a frequency of 2 and Traced's internal name; both
    // hook flags are switched off in finally.
    long counter = Memory.allocateMemory(4);
    Memory.setInt(counter, 0);
    field(Allocator.class, "memleakCounterAddress", counter);
    field(Allocator.class, "memleakFrequency", 2);
    field(Allocator.class, "memleakClassName",
        Reflect.IClass.getIName(Reflect.IClass.getID(Traced.class)));
    field(Allocator.class, "jvmtiVMObjectAllocs", true);
    field(Allocator.class, "memleakObjectAllocs", true);
    int before = backtraces.size();
    Object first;
    try {
      first = Allocator.allocObject(Traced.class);
      // The first Traced allocation must add one backtrace.
      assertEquals(before + 1, backtraces.size(), "the first allocation is traced");
      for (int i = 0; i < 6; i++) {
        Allocator.allocObject(Traced.class);
        Allocator.allocObject(Point.class);
      }
    } finally {
      field(Allocator.class, "jvmtiVMObjectAllocs", false);
      field(Allocator.class, "memleakObjectAllocs", false);
    }
    int traced = backtraces.size() - before;
    // Seven Traced allocations sampled at frequency 2 give more than one but fewer than seven
    // backtraces.
    assertTrue(traced > 1 && traced < 7, traced + " backtraces for 7 traced allocations");
    assertTrue(allocated.stream().anyMatch(o -> o == first));
    // JVMTI reports every allocation while enabled: 7 Traced + 6 Point = 13.
    assertEquals(13, allocated.stream().filter(o -> o instanceof Traced || o instanceof Point).count());
    Memory.freeMemory(counter);
  }
}
