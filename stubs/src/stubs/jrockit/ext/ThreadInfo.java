/*
 * Stand-in for the VM's count of a thread's allocations (see README): the JDK's own count, from
 * com.sun.management.ThreadMXBean.
 */
package stubs.jrockit.ext;

import java.lang.management.ManagementFactory;

public final class ThreadInfo {

  private ThreadInfo() {
  }

  public static long getAllocatedBytes() {
    return ((com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean())
        .getCurrentThreadAllocatedBytes();
  }
}
