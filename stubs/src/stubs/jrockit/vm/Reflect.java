/*
 * Stand-in for the VM's natives of jrockit.vm.Reflect (see README): structure offsets by id, field
 * offsets in the VM's layout, and the VM's class tables. A class id and a class block are small
 * native-memory blocks written once per class: the id holds the instance size (for an array
 * class, the element size), the class block the header word that Allocator copies into each new
 * object, which is the class block's own address.
 */
package stubs.jrockit.vm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.Heap;

public final class Reflect {

  private static final sun.misc.Unsafe U = Heap.UNSAFE;
  private static final boolean X86_64 = "amd64".equals(System.getProperty("os.arch"));
  /** Where an id holds the instance size and a class block the header word. */
  static final int ID_SIZE = 0;
  static final int CB_HEADER = 0;
  /** A TLA info block: bottom, next free, marker, end. */
  static final int TLA_BOTTOM = 0;
  static final int TLA_NEXT_FREE = 8;
  static final int TLA_MARKER = 16;
  static final int TLA_END = 24;

  private static final Map<Class<?>, Long> IDS = new ConcurrentHashMap<>();
  private static final Map<Long, Class<?>> BY_ID = new ConcurrentHashMap<>();
  private static final Map<Long, Class<?>> BY_CB = new ConcurrentHashMap<>();
  private static final Map<Long, Long> CBS = new ConcurrentHashMap<>();

  private Reflect() {
  }

  public static int offset(int id) {
    switch (id) {
      case 258: return CB_HEADER;
      case 523: return ID_SIZE;
      case 3075: return TLA_END;
      // Linux's struct epoll_event: packed on x86-64, its 64-bit data aligned elsewhere
      case 3584: return X86_64 ? 12 : 16;
      case 3585: return 0;
      case 3586: return X86_64 ? 4 : 8;
      default: throw new IllegalArgumentException("no VM structure offset " + id);
    }
  }

  public static long getFieldOffset(Field f) {
    return Heap.fieldOffset(f);
  }

  private static synchronized long register(Class<?> c) {
    Long known = IDS.get(c);
    if (known != null) {
      return known;
    }
    long id = U.allocateMemory(8);
    U.putLong(id, 0);
    U.putInt(id + ID_SIZE, Heap.instanceSize(c));
    long cb = U.allocateMemory(8);
    U.putLong(cb + CB_HEADER, cb);
    BY_ID.put(id, c);
    BY_CB.put(cb, c);
    CBS.put(id, cb);
    IDS.put(c, id);
    return id;
  }

  public static final class IClass {

    private IClass() {
    }

    public static long getID(Class<?> c) {
      Long id = IDS.get(c);
      return id != null ? id : register(c);
    }

    public static Class<?> get(long id) {
      return BY_ID.get(id);
    }

    public static ClassLoader getClassLoader(long id) {
      return get(id).getClassLoader();
    }

    public static boolean isSamePackage(long id1, long id2) {
      return get(id1).getPackageName().equals(get(id2).getPackageName());
    }

    public static long getIName(long id) {
      return Strings.handle(get(id).getName());
    }

    public static boolean hasFinalizer(long id) {
      for (Class<?> c = get(id); c != null && c != Object.class; c = c.getSuperclass()) {
        for (Method m : c.getDeclaredMethods()) {
          if (m.getName().equals("finalize") && m.getParameterCount() == 0) {
            return true;
          }
        }
      }
      return false;
    }

    public static boolean isAssignable(Object dest, Object src) {
      return dest.getClass().isAssignableFrom(src.getClass());
    }

    public static long getStatVars(Class<?> c) {
      return Heap.staticsAddress(c);
    }

    public static void ensureInitialized(Class<?> c) {
      U.ensureClassInitialized(c);
    }

    public static int getInstanceSize(Class<?> c) {
      return Heap.instanceSize(c);
    }
  }

  public static final class IClassBlock {

    private IClassBlock() {
    }

    public static long getCB(long id) {
      return CBS.get(id);
    }

    public static Class<?> getClass(long cb) {
      return BY_CB.get(cb);
    }

    public static boolean isAssignable(long target, long source) {
      return getClass(target).isAssignableFrom(getClass(source));
    }
  }
}
