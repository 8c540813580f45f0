/*
 * Stand-in for the VM's intrinsics (see README): real fences, an unsigned comparison, a tick
 * count and a spin-wait hint; prefetch and nop are hints that change no result.
 */
package stubs.jrockit.vm;

import java.lang.invoke.VarHandle;

public final class Intrinsics {

  private Intrinsics() {
  }

  public static void microPause() {
    Thread.onSpinWait();
  }

  public static long getCPUTimeStamp() {
    return System.nanoTime();
  }

  public static boolean cmpugt(long a, long b) {
    return Long.compareUnsigned(a, b) > 0;
  }

  public static void membar(int mode) {
    switch (mode) {
      case 0: VarHandle.releaseFence(); break;
      case 1: VarHandle.acquireFence(); break;
      default: VarHandle.fullFence();
    }
  }

  public static void prefetch(Object obj) {
  }

  public static void prefetch(Object obj, int offset) {
  }

  public static void prefetch(Object obj, int offset, int level) {
  }

  public static void prefetch(long adr) {
  }

  public static void prefetch(long adr, int offset) {
  }

  public static void prefetch(long adr, int offset, int level) {
  }

  public static void nop(int times) {
  }
}
