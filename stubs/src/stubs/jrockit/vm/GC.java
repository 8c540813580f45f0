/*
 * Stand-in for the VM's collector (see README): a full collection is HotSpot's System.gc().
 */
package stubs.jrockit.vm;

public final class GC {

  private GC() {
  }

  public static void runFullGc() {
    System.gc();
  }
}
