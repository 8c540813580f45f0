/*
 * Stand-in for the VM's class definition (see README): the JDK's internal Unsafe defines the class
 * in the given loader, the boot loader for null.
 */
package stubs.jrockit.vm;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public final class Classes {

  private Classes() {
  }

  public static Class<?> defineClass(ClassLoader loader, String name, byte[] b, int off, int len,
      ProtectionDomain domain, String source) {
    try {
      Class<?> unsafe = Class.forName("jdk.internal.misc.Unsafe");
      Method define = unsafe.getMethod("defineClass", String.class, byte[].class, int.class,
          int.class, ClassLoader.class, ProtectionDomain.class);
      return (Class<?>) define.invoke(unsafe.getMethod("getUnsafe").invoke(null), name, b, off,
          len, loader, domain);
    } catch (java.lang.reflect.InvocationTargetException e) {
      ExceptionHandler.throwException(e.getCause());
      return null;
    } catch (ReflectiveOperationException e) {
      throw new Error(e);
    }
  }
}
