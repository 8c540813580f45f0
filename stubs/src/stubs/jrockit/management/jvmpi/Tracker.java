/*
 * Stand-in for the VM profiler's natives of jrockit.management.jvmpi.Tracker (see README): each
 * site it is given is recorded, in order.
 */
package stubs.jrockit.management.jvmpi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tracker {

  public static final List<Object> ALLOC_SITES = new CopyOnWriteArrayList<>();
  public static final List<Long> CALL_SITES = new CopyOnWriteArrayList<>();
  public static final List<Long> RETURN_SITES = new CopyOnWriteArrayList<>();

  private Tracker() {
  }

  public static void nativeAllocSite(Object site) {
    ALLOC_SITES.add(site);
  }

  public static void nativeCallSite(long site) {
    CALL_SITES.add(site);
  }

  public static void nativeReturnSite(long site) {
    RETURN_SITES.add(site);
  }
}
