/*
 * Stand-in for the VM's locks (see README): identity hash codes, parking, and unmatched monitors.
 * HotSpot offers Java no monitor that can be entered and exited in separate calls, so each object
 * gets its own reentrant lock here, taken by monitorEnterUnmatched and released by
 * monitorExitUnmatched; it excludes other unmatched entries, not synchronized blocks.
 */
package stubs.jrockit.vm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import stubs.Heap;

public final class Locks {

  private static final Map<Heap.Identity, ReentrantLock> MONITORS = new ConcurrentHashMap<>();

  private Locks() {
  }

  public static int getPrimitiveHashCode(Object obj) {
    return System.identityHashCode(obj);
  }

  private static ReentrantLock monitor(Object obj) {
    return MONITORS.computeIfAbsent(new Heap.Identity(obj), k -> new ReentrantLock());
  }

  public static void monitorEnterUnmatched(Object obj) {
    monitor(obj).lock();
  }

  public static void monitorExitUnmatched(Object obj) {
    monitor(obj).unlock();
  }

  /** Absolute times are milliseconds since the epoch, relative ones nanoseconds; 0 waits. */
  public static void park(boolean isAbsolute, long time) {
    if (isAbsolute) {
      LockSupport.parkUntil(time);
    } else if (time == 0) {
      LockSupport.park();
    } else {
      LockSupport.parkNanos(time);
    }
  }

  public static void unpark(Object thread) {
    LockSupport.unpark((Thread) thread);
  }
}
