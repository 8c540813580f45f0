/*
 * Stand-in for the VM's allocation natives of jrockit.vm.Allocator (see README). Each thread has a
 * TLA info block (bottom, next free, marker, end); a new TLA is a fresh area of native memory,
 * whose marker is set as the VM would for the clear type in force. The project's Allocator
 * reserves and heads each slot; addressToObject then makes the real object, on HotSpot's heap, of
 * the class that the header names, without running a constructor. The allocation hooks' natives
 * record what they are given.
 */
package stubs.jrockit.vm;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Agent;
import stubs.Heap;

public final class Allocator {

  private static final sun.misc.Unsafe U = Heap.UNSAFE;
  private static final ThreadLocal<Long> TLA_INFO = ThreadLocal.withInitial(() -> {
    long p = U.allocateMemory(32);
    U.setMemory(p, 32, (byte) 0);
    return p;
  });

  /** What jvmtiVMObjectAlloc was given. */
  public static final List<Object> JVMTI_ALLOCATED = new CopyOnWriteArrayList<>();
  /** The stacks that memleakBacktrace0 recorded. */
  public static final List<StackTraceElement[]> MEMLEAK_BACKTRACES = new CopyOnWriteArrayList<>();

  private Allocator() {
  }

  public static long getTLAInfo() {
    return TLA_INFO.get();
  }

  public static long getTLABottom(long a) {
    return U.getLong(a + Reflect.TLA_BOTTOM);
  }

  public static long getTLANextFree(long a) {
    return U.getLong(a + Reflect.TLA_NEXT_FREE);
  }

  public static long getTLAMarker(long a) {
    return U.getLong(a + Reflect.TLA_MARKER);
  }

  public static void setTLANextFree(long a, long b) {
    U.putLong(a + Reflect.TLA_NEXT_FREE, b);
  }

  public static void setTLAMarker(long a, long b) {
    U.putLong(a + Reflect.TLA_MARKER, b);
  }

  /**
   * Gives the calling thread a fresh TLA. With chunk clearing or prefetching the project's code
   * moves the marker from the bottom; otherwise the whole TLA is usable at once, and with TLA
   * clearing it is cleared here.
   */
  public static void nativeGetNewTLA() {
    long p = getTLAInfo();
    long old = getTLABottom(p);
    long bottom = U.allocateMemory(Agent.TLA_SIZE);
    long end = bottom + Agent.TLA_SIZE;
    int clearType = allocatorInt("CLEAR_TYPE");
    boolean chunked = allocatorInt("USE_PREFETCHING") != 0 || clearType == 1;
    if (clearType == 2) {
      memclear(bottom, Agent.TLA_SIZE);
    }
    U.putLong(p + Reflect.TLA_BOTTOM, bottom);
    U.putLong(p + Reflect.TLA_END, end);
    setTLANextFree(p, bottom);
    setTLAMarker(p, chunked ? bottom : end);
    if (old != 0) {
      U.freeMemory(old);
    }
  }

  private static int allocatorInt(String name) {
    try {
      Field f = jrockit.vm.Allocator.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.getType() == boolean.class ? (f.getBoolean(null) ? 1 : 0) : f.getInt(null);
    } catch (ReflectiveOperationException e) {
      throw new Error(e);
    }
  }

  public static void memclear(long addr, long len) {
    U.setMemory(addr, len, (byte) 0);
  }

  /** The object for a slot: the class block in its header word, an array's length at 8. */
  public static Object addressToObject(long a) {
    Class<?> c = Reflect.IClassBlock.getClass(U.getLong(a + Reflect.CB_HEADER));
    return make(c, c.isArray() ? U.getInt(a + 8) : -1);
  }

  public static Object allocLargeObjectOrArray(long cb, int len, int arrayLength, boolean clear) {
    return make(Reflect.IClassBlock.getClass(cb), arrayLength);
  }

  private static Object make(Class<?> c, int length) {
    if (c.isArray()) {
      return Array.newInstance(c.getComponentType(), length);
    }
    try {
      return U.allocateInstance(c);
    } catch (InstantiationException e) {
      throw new InstantiationError(c.getName());
    }
  }

  public static Object alloc2DimArray(long id, int l1, int l2) {
    return allocMultiArray0(id, new int[] {l1, l2});
  }

  /** An array of the class of id, with one length for each of its outer dimensions. */
  public static Object allocMultiArray0(long id, int[] lengths) {
    Class<?> element = Reflect.IClass.get(id);
    for (int i = 0; i < lengths.length; i++) {
      element = element.getComponentType();
    }
    return Array.newInstance(element, lengths);
  }

  public static void jvmtiVMObjectAlloc(Object o) {
    JVMTI_ALLOCATED.add(o);
  }

  public static void memleakBacktrace0() {
    MEMLEAK_BACKTRACES.add(new Throwable().getStackTrace());
  }
}
