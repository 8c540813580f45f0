/*
 * Stand-in for the VM's locks (see README): identity hash codes.
 */
package stubs.jrockit.vm;

public final class Locks {

  private Locks() {
  }

  public static int getPrimitiveHashCode(Object obj) {
    return System.identityHashCode(obj);
  }
}
