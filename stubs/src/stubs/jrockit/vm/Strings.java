/*
 * Stand-in for the VM's string handles (see README): each distinct text gets one handle, and
 * getString gives a handle's text.
 */
package stubs.jrockit.vm;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Strings {

  private static final Map<String, Long> HANDLES = new ConcurrentHashMap<>();
  private static final List<String> TEXTS = new CopyOnWriteArrayList<>();

  private Strings() {
  }

  static synchronized long handle(String text) {
    return HANDLES.computeIfAbsent(text, t -> {
      TEXTS.add(t);
      return (long) TEXTS.size();
    });
  }

  public static String getString(long handle) {
    return TEXTS.get((int) handle - 1);
  }
}
