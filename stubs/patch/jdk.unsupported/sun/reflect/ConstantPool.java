/*
 * Stand-in for sun.reflect.ConstantPool, which JDK 17 no longer has: the type that
 * Access.Lang.getConstantPool returns, here the constant pool of one class. Compiled into the
 * module jdk.unsupported (--patch-module).
 */
package sun.reflect;

/**
 * This stub holds only its owner class; the real sun.reflect.ConstantPool also reads pool entries
 * through methods such as getSize and getClassAt, which are absent here.
 */
public class ConstantPool {

  private final Class<?> owner;

  public ConstantPool(Class<?> owner) {
    this.owner = owner;
  }

  public Class<?> getOwner() {
    return owner;
  }
}
