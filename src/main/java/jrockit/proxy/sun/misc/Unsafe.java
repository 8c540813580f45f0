/*
 * Provides the sun.misc.Unsafe method set on top of the VM helper classes, so code written against
 * that API can run here. Instance fields and raw addresses go straight to Memory. Static fields
 * are reached through a StaticFieldBase token: staticFieldBase returns one holding the class's
 * static-variable base address, staticFieldOffset gives an offset relative to that base, and each
 * object accessor detects the token and adds the two into an absolute address. Compare-and-swap,
 * monitors, parking, class definition and allocation delegate to Memory, Locks, Classes and
 * Allocator.
 */
package jrockit.proxy.sun.misc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import jrockit.annotations.ForceInline;
import jrockit.annotations.Internal;
import jrockit.vm.Allocator;
import jrockit.vm.Classes;
import jrockit.vm.ExceptionHandler;
import jrockit.vm.Locks;
import jrockit.vm.Memory;
import jrockit.vm.Reflect;

import sun.reflect.Reflection;

@Internal
public final class Unsafe {

  public final static int INVALID_FIELD_OFFSET = -1;

  /**
   * Private, so no outside code can create an instance with new.
   */
  private Unsafe() {
  }


  private static void registerNatives() {
  }

  /**
   * Turns a static-field token and an offset into an absolute address by adding the class's
   * static-variable base. For example, base 4096 plus offset 16 gives 4112.
   */
  @ForceInline
  private long staticAddress(final StaticFieldBase base, final long fieldOffset) {
    return base.base + fieldOffset;
  }

  public int getInt(final Object o, final long fieldOffset) {
    // A StaticFieldBase means the offset came from staticFieldOffset and is relative to the
    // class's statics, so the read goes to an absolute address with a null object. Any other
    // object is passed to Memory with the offset unchanged.
    if (o instanceof StaticFieldBase) {
      return Memory.getInt((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getInt(o, fieldOffset);
    }
  }

  /**
   * Same dispatch as getInt, but using Memory's volatile read.
   */
  public int getIntVolatile(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getIntVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getIntVolatile(o, fieldOffset);
    }
  }

  public void putInt(final Object o, final long fieldOffset, final int x) {
    if (o instanceof StaticFieldBase) {
      Memory.setInt((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setInt(o, fieldOffset, x);
    }
  }

  public void putIntVolatile(final Object o, final long fieldOffset, final int x) {
    if (o instanceof StaticFieldBase) {
      Memory.setIntVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setIntVolatile(o, fieldOffset, x);
    }
  }

  public Object getObject(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      // A static reference load passes null and the absolute address, like the primitive loads.
      return Memory.getObject(null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getObject(o, fieldOffset);
    }
  }

  public Object getObjectVolatile(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getObjectVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getObjectVolatile(o, fieldOffset);
    }
  }

  public void putObject(final Object o, final long fieldOffset, final Object x) {
    if (o instanceof StaticFieldBase) {
      // Unlike the primitive stores, a static reference store passes the declaring class instead
      // of null, along with the absolute address. Keep that argument when changing this path.
      Memory.setObject(((StaticFieldBase) o).target, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setObject(o, fieldOffset, x);
    }
  }

  public void putObjectVolatile(final Object o, final long fieldOffset, final Object x) {
    if (o instanceof StaticFieldBase) {
      Memory.setObjectVolatile(((StaticFieldBase) o).target, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setObjectVolatile(o, fieldOffset, x);
    }
  }

  /**
   * The boolean, byte, short, char, long, float and double accessors below repeat the getInt and
   * putInt dispatch, each with the matching Memory call.
   */
  public boolean getBoolean(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getBoolean((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getBoolean(o, fieldOffset);
    }
  }

  public boolean getBooleanVolatile(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getBooleanVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getBooleanVolatile(o, fieldOffset);
    }
  }

  public void putBoolean(final Object o, final long fieldOffset, final boolean x) {
    if (o instanceof StaticFieldBase) {
      Memory.setBoolean((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setBoolean(o, fieldOffset, x);
    }
  }

  public void putBooleanVolatile(final Object o, final long fieldOffset, final boolean x) {
    if (o instanceof StaticFieldBase) {
      Memory.setBooleanVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setBooleanVolatile(o, fieldOffset, x);
    }
  }

  public byte getByte(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getByte((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getByte(o, fieldOffset);
    }
  }

  public byte getByteVolatile(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getByteVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getByteVolatile(o, fieldOffset);
    }
  }

  public void putByte(final Object o, final long fieldOffset, final byte x) {
    if (o instanceof StaticFieldBase) {
      Memory.setByte((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setByte(o, fieldOffset, x);
    }
  }

  public void putByteVolatile(final Object o, final long fieldOffset, final byte x) {
    if (o instanceof StaticFieldBase) {
      Memory.setByteVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setByteVolatile(o, fieldOffset, x);
    }
  }

  public short getShort(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getShort((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getShort(o, fieldOffset);
    }
  }

  public short getShortVolatile(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getShortVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getShortVolatile(o, fieldOffset);
    }
  }

  public void putShort(final Object o, final long fieldOffset, final short x) {
    if (o instanceof StaticFieldBase) {
      Memory.setShort((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setShort(o, fieldOffset, x);
    }
  }

  public void putShortVolatile(final Object o, final long fieldOffset, final short x) {
    if (o instanceof StaticFieldBase) {
      Memory.setShortVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setShortVolatile(o, fieldOffset, x);
    }
  }

  public char getChar(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getChar((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getChar(o, fieldOffset);
    }
  }

  public char getCharVolatile(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getCharVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getCharVolatile(o, fieldOffset);
    }
  }

  public void putChar(final Object o, final long fieldOffset, final char x) {
    if (o instanceof StaticFieldBase) {
      Memory.setChar((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setChar(o, fieldOffset, x);
    }
  }

  public void putCharVolatile(final Object o, final long fieldOffset, final char x) {
    if (o instanceof StaticFieldBase) {
      Memory.setCharVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setCharVolatile(o, fieldOffset, x);
    }
  }

  public long getLong(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getLong((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getLong(o, fieldOffset);
    }
  }

  public long getLongVolatile(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getLongVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getLongVolatile(o, fieldOffset);
    }
  }

  public void putLong(final Object o, final long fieldOffset, final long x) {
    if (o instanceof StaticFieldBase) {
      Memory.setLong((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setLong(o, fieldOffset, x);
    }
  }

  public void putLongVolatile(final Object o, final long fieldOffset, final long x) {
    if (o instanceof StaticFieldBase) {
      Memory.setLongVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setLongVolatile(o, fieldOffset, x);
    }
  }

  public float getFloat(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getFloat((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getFloat(o, fieldOffset);
    }
  }

  public float getFloatVolatile(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getFloatVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getFloatVolatile(o, fieldOffset);
    }
  }

  public void putFloat(final Object o, final long fieldOffset, final float x) {
    if (o instanceof StaticFieldBase) {
      Memory.setFloat((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setFloat(o, fieldOffset, x);
    }
  }

  public void putFloatVolatile(final Object o, final long fieldOffset, final float x) {
    if (o instanceof StaticFieldBase) {
      Memory.setFloatVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setFloatVolatile(o, fieldOffset, x);
    }
  }

  public double getDouble(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getDouble((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getDouble(o, fieldOffset);
    }
  }

  public double getDoubleVolatile(final Object o, final long fieldOffset) {
    if (o instanceof StaticFieldBase) {
      return Memory.getDoubleVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset));
    }
    else {
      return Memory.getDoubleVolatile(o, fieldOffset);
    }
  }

  public void putDouble(final Object o, final long fieldOffset, final double x) {
    if (o instanceof StaticFieldBase) {
      Memory.setDouble((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setDouble(o, fieldOffset, x);
    }
  }

  public void putDoubleVolatile(final Object o, final long fieldOffset, final double x) {
    if (o instanceof StaticFieldBase) {
      Memory.setDoubleVolatile((Object) null, staticAddress((StaticFieldBase) o, fieldOffset), x);
    }
    else {
      Memory.setDoubleVolatile(o, fieldOffset, x);
    }
  }

  /**
   * Raw-address accessors: the address is absolute, such as one from allocateMemory, and no object
   * is involved.
   */
  public byte getByte(final long address) {
    return Memory.getByte(address);
  }

  public void putByte(final long address, final byte x) {
    Memory.setByte(address, x);
  }

  public boolean getBoolean(final long address) {
    return Memory.getBoolean(address);
  }

  public void putBoolean(final long address, final boolean x) {
    Memory.setBoolean(address, x);
  }

  public short getShort(final long address) {
    return Memory.getShort(address);
  }

  public void putShort(final long address, final short x) {
    Memory.setShort(address, x);
  }

  public char getChar(final long address) {
    return Memory.getChar(address);
  }

  public void putChar(final long address, final char x) {
    Memory.setChar(address, x);
  }

  public int getInt(final long address) {
    return Memory.getInt(address);
  }

  public void putInt(final long address, final int x) {
    Memory.setInt(address, x);
  }

  public float getFloat(final long address) {
    return Memory.getFloat(address);
  }

  public void putFloat(final long address, final float x) {
    Memory.setFloat(address, x);
  }

  public double getDouble(final long address) {
    return Memory.getDouble(address);
  }

  public void putDouble(final long address, final double x) {
    Memory.setDouble(address, x);
  }

  public long getLong(final long address) {
    return Memory.getLong(address);
  }

  public void putLong(final long address, final long x) {
    Memory.setLong(address, x);
  }

  public long getAddress(final long address) {
    return Memory.getAddress(address);
  }

  public void putAddress(final long address, final long x) {
    Memory.setAddress(address, x);
  }

  /**
   * Returns the address of a new native block. Nothing here frees it automatically, so pair it
   * with freeMemory.
   */
  public long allocateMemory(final long bytes) {
    return Memory.allocateMemory(bytes);
  }

  public long reallocateMemory(final long address, final long newBytes) {
    return Memory.reallocateMemory(address, newBytes);
  }

  public void setMemory(final long address, final long bytes, final byte value) {
    // Memory.setMemory takes the fill value before the byte count, the reverse of this method's
    // parameters, so the arguments are reordered here.
    Memory.setMemory(address, value, bytes);
  }

  public void copyMemory(final long srcAddress, final long destAddress, final long bytes) {
    // Copies bytes between two raw addresses; the source comes before the destination, as in
    // Memory.copyMemory.
    Memory.copyMemory(srcAddress, destAddress, bytes);
  }

  public void freeMemory(final long address) {
    Memory.freeMemory(address);
  }

  /**
   * Always throws InternalError; offsets come from objectFieldOffset or staticFieldOffset instead.
   */
  @Deprecated
  public int fieldOffset(final Field f) {
    throw new InternalError();
  }

  /**
   * Token for one class's static fields: target is the class, and base is the address of its
   * static-variable area, read once at construction. The accessors above recognize it by its type.
   */
  @Internal
  private final static class StaticFieldBase {
    public final Class target;
    public final long base;

    public StaticFieldBase(final Class target) {
      this.target = target;
      this.base = Reflect.IClass.getStatVars(target);
    }
  }

  /**
   * Builds a new token on every call; the accessors read it through staticAddress.
   */
  @Deprecated
  public Object staticFieldBase(final Class c) {
    return new StaticFieldBase(c);
  }

  public long staticFieldOffset(final Field f) {
    // Same lookup as objectFieldOffset. For a static field, the accessors add this result to a
    // token's base before using it.
    return Reflect.getFieldOffset(f);
  }

  public long objectFieldOffset(final Field f) {
    return Reflect.getFieldOffset(f);
  }

  public Object staticFieldBase(final Field f) {
    return staticFieldBase(f.getDeclaringClass());
  }

  public void ensureClassInitialized(final Class c) {
    Reflect.IClass.ensureInitialized(c);
  }

  public int arrayBaseOffset(final Class arrayClass) {
    // The argument is ignored: every array type gets the VM's array header size as its
    // first-element offset.
    return Memory.arrayHeaderSize();
  }

  public int arrayIndexScale(final Class componentClass) {
    // Despite the parameter name, the class must itself be an array class, and the element stride
    // is the VM's instance size for it. null throws NullPointerException; a non-array class throws
    // IllegalArgumentException.
    if (componentClass == null) {
      throw new NullPointerException();
    }
    if (!componentClass.isArray()) {
      throw new IllegalArgumentException();
    }
    return Reflect.IClass.getInstanceSize(componentClass);
  }

  public int addressSize() {
    return Memory.addressSize();
  }

  public int pageSize() {
    return Memory.pageSize();
  }

  public Class defineClass(final String name, final byte[] b, final int off, final int len,
                           final ClassLoader loader,
                           final ProtectionDomain domain) {
    // Defines the class in the given loader and protection domain through Classes.defineClass.
    return Classes.defineClass(loader, name, b, off, len, domain, null);
  }

  public Class defineClass(final String name, final byte[] b, final int off, final int len) {
    // Depth 2 skips Reflection.getCallerClass and this method, so the class that called
    // defineClass supplies the loader and protection domain.
    final Class callerClass = Reflection.getCallerClass(2);
    return defineClass(name, b, off, len, callerClass.getClassLoader(),
                       callerClass.getProtectionDomain());
  }

  public Object allocateInstance(final Class cls)
    throws InstantiationException {
    // Abstract classes (interfaces included, since their modifiers carry ABSTRACT) and primitive
    // types raise InstantiationException naming the class.
    if (Modifier.isAbstract(cls.getModifiers()) || cls.isPrimitive()) {
      throw new InstantiationException(cls.getName());
    }
    return Allocator.allocObject(cls);
  }

  public void monitorEnter(final Object obj) {
    // Unmatched enter and exit let a lock be taken in one method and released in another, outside
    // block-structured synchronized. Each enter needs its own monitorExit.
    Locks.monitorEnterUnmatched(obj);
  }

  public void monitorExit(final Object obj) {
    Locks.monitorExitUnmatched(obj);
  }

  public boolean tryMonitorEnter(final Object obj) {
    // Always throws InternalError; locking goes through monitorEnter.
    throw new InternalError();
  }

  public void throwException(final Throwable t) {
    ExceptionHandler.throwException(t);
  }

  public final boolean compareAndSwapObject(final Object o, final long offset, final Object expected, final Object update) {
    // Memory.cas returns the value it found, so the result is true when that value equals
    // expected. Objects are compared by reference, so an equal but distinct object fails. Example
    // for int: with the field at 7, compareAndSwapInt(o, off, 7, 8) returns true and stores 8, and
    // a repeat returns false.
    return Memory.cas(o, offset, expected, update) == expected;
  }

  public final boolean compareAndSwapInt(final Object o, final long offset, final int expected, final int update) {
    return Memory.cas(o, offset, expected, update) == expected;
  }

  public final boolean compareAndSwapLong(final Object o, final long offset, final long expected, final long update) {
    return Memory.cas(o, offset, expected, update) == expected;
  }

  public void putOrderedObject(final Object o, final long offset, final Object x) {
    // Ordered stores are done as full volatile stores, which give at least the ordering that
    // putOrdered promises.
    putObjectVolatile(o, offset, x);
  }

  public void putOrderedInt(final Object o, final long offset, final int x) {
    putIntVolatile(o, offset, x);
  }

  public void putOrderedLong(final Object o, final long offset, final long x) {
    putLongVolatile(o, offset, x);
  }

  public void unpark(final Object thread) {
    // Wake-up and blocking are handed to Locks; isAbsolute and time pass through unchanged.
    Locks.unpark(thread);
  }

  public void park(final boolean isAbsolute, final long time) {
    Locks.park(isAbsolute, time);
  }

  public int getLoadAverage(final double[] loadavg, final int nelem) {
    // Delegates to jrockit.vm.Runtime with the array and element count unchanged.
    return jrockit.vm.Runtime.getLoadAverage(loadavg, nelem);
  }
}
