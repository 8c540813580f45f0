package jrockit.memory;

public final class Finalizer {

  /**
   * No instances can be made; register is the only entry point.
   */
  private Finalizer() {
  }

  /**
   * Hands a new object whose class has a finalizer to the VM's finalization.
   */
  public static native void register(Object o);
}
