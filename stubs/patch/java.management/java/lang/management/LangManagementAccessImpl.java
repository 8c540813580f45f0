/*
 * Stand-in for the JDK-side helper that jrockit.vm.Access.LangManagement loads by name: the VM's
 * own JDK held it. Patched into java.management; Access creates it without running a constructor.
 * A ThreadInfo is built through ThreadInfo.from(CompositeData), with the composite type of the
 * JDK's own thread infos.
 */
package java.lang.management;

import java.util.Map;
import java.util.TreeMap;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.OpenDataException;

import jrockit.vm.Access;
import sun.management.StackTraceElementCompositeData;
import sun.management.ThreadInfoCompositeData;

final class LangManagementAccessImpl extends Access.LangManagement {

  public ThreadInfo newThreadInfo(long id, String name, Thread.State state, long wbt, String lk,
      String lko, long bc, long wt, long wc, long cpu, long ucpu, boolean isNat,
      StackTraceElement[] stack) {
    ThreadInfo current = ManagementFactory.getThreadMXBean()
        .getThreadInfo(Thread.currentThread().getId());
    CompositeData template = ThreadInfoCompositeData.toCompositeData(current);
    CompositeData[] frames = new CompositeData[stack.length];
    for (int i = 0; i < stack.length; i++) {
      frames[i] = StackTraceElementCompositeData.toCompositeData(stack[i]);
    }
    Map<String, Object> items = new TreeMap<>();
    for (String key : template.getCompositeType().keySet()) {
      items.put(key, template.get(key));
    }
    items.put("threadId", id);
    items.put("threadName", name);
    items.put("threadState", state.name());
    items.put("blockedTime", wbt);
    items.put("blockedCount", bc);
    items.put("waitedTime", wt);
    items.put("waitedCount", wc);
    items.put("lockInfo", null);
    items.put("lockName", lk);
    items.put("lockOwnerId", -1L);
    items.put("lockOwnerName", lko);
    items.put("inNative", isNat);
    items.put("suspended", false);
    items.put("stackTrace", frames);
    try {
      return ThreadInfo.from(new CompositeDataSupport(template.getCompositeType(), items));
    } catch (OpenDataException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
