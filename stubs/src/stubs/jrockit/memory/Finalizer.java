/*
 * Stand-in for the VM's finalization (see README): a new object is handed to the JDK's own
 * finalization, java.lang.ref.Finalizer.register.
 */
package stubs.jrockit.memory;

import java.lang.reflect.Method;

public final class Finalizer {

  private static final Method REGISTER;

  static {
    try {
      REGISTER = Class.forName("java.lang.ref.Finalizer").getDeclaredMethod("register", Object.class);
      REGISTER.setAccessible(true);
    } catch (ReflectiveOperationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private Finalizer() {
  }

  public static void register(Object o) {
    try {
      REGISTER.invoke(null, o);
    } catch (ReflectiveOperationException e) {
      throw new Error(e);
    }
  }
}
