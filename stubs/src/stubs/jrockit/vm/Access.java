/*
 * Stand-in for the VM's natives of jrockit.vm.Access (see README). HotSpot's strings keep no
 * char[]: a string's value is a copy of its characters, at offset 0. The per-object values are
 * kept for each object, weakly.
 */
package stubs.jrockit.vm;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import jrockit.vm.Classes;

public final class Access {

  private static final Map<Throwable, Long> NO_BACKTRACE =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final Map<Class<?>, SoftReference<?>> STREAM_CLASS_REFS =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final Map<ClassLoader, Classes.Placeholder> PLACEHOLDERS =
      Collections.synchronizedMap(new WeakHashMap<>());

  private Access() {
  }

  public static char[] getStringValue(String s) {
    return s.toCharArray();
  }

  public static int getStringOffset(String s) {
    return 0;
  }

  public static long throwableGetNoBacktrace(Throwable t) {
    return NO_BACKTRACE.getOrDefault(t, 0L);
  }

  public static void throwableSetNoBacktrace(Throwable t, long z) {
    NO_BACKTRACE.put(t, z);
  }

  public static SoftReference getClassObjectStreamClassRef(Class c) {
    return STREAM_CLASS_REFS.get(c);
  }

  public static void setClassObjectStreamClassRef(Class c, SoftReference r) {
    STREAM_CLASS_REFS.put(c, r);
  }

  public static Classes.Placeholder getPlaceholder(ClassLoader c) {
    return PLACEHOLDERS.get(c);
  }

  public static void setPlaceholder(ClassLoader c, Classes.Placeholder p) {
    PLACEHOLDERS.put(c, p);
  }
}
