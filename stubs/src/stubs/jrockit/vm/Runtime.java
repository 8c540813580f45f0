/*
 * Stand-in for the VM's load average (see README): the system's 1, 5 and 15-minute load averages
 * from Linux's /proc/loadavg.
 */
package stubs.jrockit.vm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Runtime {

  private Runtime() {
  }

  /** Fills up to nelem averages and returns how many; -1 when they are unavailable. */
  public static int getLoadAverage(double[] loadavg, int nelem) {
    try {
      String[] fields = Files.readString(Paths.get("/proc/loadavg")).trim().split("\\s+");
      int n = Math.min(Math.min(nelem, 3), loadavg.length);
      for (int i = 0; i < n; i++) {
        loadavg[i] = Double.parseDouble(fields[i]);
      }
      return n;
    } catch (IOException | RuntimeException e) {
      return -1;
    }
  }
}
