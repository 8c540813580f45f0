/*
 * Stand-in for the VM's heap as the project's code sees it (see README): it shows the VM's 64-bit
 * layout (an 8-byte object header, the first field at 8; arrays with the length at 8 and element 0
 * at 16) and translates to HotSpot's, measured at start-up. It also keeps the native-memory blocks
 * that stand for things on the Java heap (a class's statics, an object) and sends each access that
 * falls inside one to what is behind it.
 */
package stubs;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import sun.misc.Unsafe;

public final class Heap {

  public static final Unsafe UNSAFE = unsafe();
  static final int VM_FIELDS = 8;
  static final int VM_LENGTH = 8;
  static final int VM_ELEMENTS = 16;
  /** HotSpot's offset of an instance's first field, less the VM's. */
  static final long FIELD_DELTA = firstFieldOffset() - VM_FIELDS;
  /** HotSpot's offset of an array's length. */
  static final long LENGTH_OFFSET = lengthOffset();

  private static final ConcurrentSkipListMap<Long, Block> BLOCKS = new ConcurrentSkipListMap<>();
  private static final Map<Class<?>, Block> STATICS = new ConcurrentHashMap<>();
  private static final Map<Identity, Block> OBJECTS = new ConcurrentHashMap<>();

  private Heap() {
  }

  /** Where an access goes: base and HotSpot offset, or a null base and a native address. */
  public static final class Place {
    public final Object base;
    public final long offset;

    public Place(Object base, long offset) {
      this.base = base;
      this.offset = offset;
    }
  }

  /**
   * The place of a VM-layout offset in obj; with a null obj, or a class and an address in its
   * statics block, the offset is an address.
   */
  public static Place at(Object obj, long offset) {
    if (obj == null) {
      return at(offset);
    }
    Block statics = obj instanceof Class ? STATICS.get(obj) : null;
    if (statics != null && offset - statics.start >= 0 && offset - statics.start < statics.size) {
      return statics.place(offset - statics.start);
    }
    if (!obj.getClass().isArray()) {
      return new Place(obj, offset + FIELD_DELTA);
    }
    if (offset < VM_ELEMENTS) {
      return new Place(obj, offset - VM_LENGTH + LENGTH_OFFSET);
    }
    return new Place(obj, offset - VM_ELEMENTS + UNSAFE.arrayBaseOffset(obj.getClass()));
  }

  /** The place of an address: inside a block, what the block stands for; else native memory. */
  public static Place at(long address) {
    Map.Entry<Long, Block> e = BLOCKS.floorEntry(address);
    if (e != null && address - e.getKey() < e.getValue().size) {
      return e.getValue().place(address - e.getKey());
    }
    return new Place(null, address);
  }

  /** The object whose block starts at address; null for 0. */
  public static Object objectAt(long address) {
    if (address == 0) {
      return null;
    }
    Block b = BLOCKS.get(address);
    if (!(b instanceof ObjectBlock)) {
      throw new IllegalArgumentException("no object at " + address);
    }
    return ((ObjectBlock) b).target;
  }

  /** The VM-layout offset of a field; a static field's is its offset in its class's block. */
  public static long fieldOffset(Field f) {
    if (Modifier.isStatic(f.getModifiers())) {
      return (long) statics(f.getDeclaringClass()).indexOf(f) * 8;
    }
    return UNSAFE.objectFieldOffset(f) - FIELD_DELTA;
  }

  /** The address of the block that stands for c's static variables. */
  public static long staticsAddress(Class<?> c) {
    return STATICS.computeIfAbsent(c, k -> new StaticsBlock(statics(k))).start;
  }

  /** The address of the block that stands for obj; 0 for null. */
  public static long objectAddress(Object obj) {
    if (obj == null) {
      return 0;
    }
    return OBJECTS.computeIfAbsent(new Identity(obj), k -> new ObjectBlock(obj)).start;
  }

  /** An instance's size in the VM's layout, or for an array class the size of one element. */
  public static int instanceSize(Class<?> c) {
    if (c.isArray()) {
      return UNSAFE.arrayIndexScale(c);
    }
    long end = VM_FIELDS;
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Field f : k.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers())) {
          end = Math.max(end, fieldOffset(f) + size(f.getType()));
        }
      }
    }
    return (int) ((end + 7) & ~7);
  }

  private static int size(Class<?> type) {
    return type.isPrimitive() ? UNSAFE.arrayIndexScale(Array.newInstance(type, 0).getClass())
        : UNSAFE.arrayIndexScale(Object[].class);
  }

  private static List<Field> statics(Class<?> c) {
    List<Field> statics = new ArrayList<>();
    for (Field f : c.getDeclaredFields()) {
      if (Modifier.isStatic(f.getModifiers())) {
        statics.add(f);
      }
    }
    return statics;
  }

  private abstract static class Block {
    final long start;
    final long size;

    Block(long size) {
      this.size = Math.max(size, 8);
      this.start = UNSAFE.allocateMemory(this.size);
      BLOCKS.put(start, this);
    }

    abstract Place place(long offset);
  }

  /** A class's statics, 8 bytes a field in declaration order. */
  private static final class StaticsBlock extends Block {
    private final List<Field> fields;

    StaticsBlock(List<Field> fields) {
      super(fields.size() * 8L);
      this.fields = fields;
    }

    @Override
    Place place(long offset) {
      Field f = fields.get((int) (offset / 8));
      return new Place(UNSAFE.staticFieldBase(f), UNSAFE.staticFieldOffset(f) + offset % 8);
    }
  }

  private static final class ObjectBlock extends Block {
    private final Object target;

    ObjectBlock(Object target) {
      super(target.getClass().isArray()
          ? VM_ELEMENTS + (long) Array.getLength(target) * instanceSize(target.getClass())
          : instanceSize(target.getClass()));
      this.target = target;
    }

    @Override
    Place place(long offset) {
      return at(target, offset);
    }
  }

  /** A key that is equal only for the same object. */
  public static final class Identity {
    private final Object obj;

    public Identity(Object obj) {
      this.obj = obj;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Identity && ((Identity) other).obj == obj;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(obj);
    }
  }

  private static final class Probe {
    int value;
  }

  private static long firstFieldOffset() {
    try {
      return UNSAFE.objectFieldOffset(Probe.class.getDeclaredField("value"));
    } catch (NoSuchFieldException e) {
      throw new Error(e);
    }
  }

  private static long lengthOffset() {
    int[] a = new int[0x1357];
    int[] b = new int[0x2468];
    for (long off = 4; off < UNSAFE.arrayBaseOffset(int[].class); off += 4) {
      if (UNSAFE.getInt(a, off) == a.length && UNSAFE.getInt(b, off) == b.length) {
        return off;
      }
    }
    throw new Error("array length not found");
  }

  private static Unsafe unsafe() {
    try {
      Field f = Unsafe.class.getDeclaredField("theUnsafe");
      f.setAccessible(true);
      return (Unsafe) f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new Error(e);
    }
  }
}
