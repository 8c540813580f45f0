/*
 * Calls VM entry points by reflection, as the VM would: ExceptionHandler's throw helpers, RNI's
 * type checks and call-site profiler, MemberAccess's package comparison and Tracker's hooks. It
 * checks the exception types and messages, the profiler's counting, and that Tracker records only
 * once its flags are on. It also covers native-only APIs: per-thread allocation counts,
 * code-coverage test IDs, a seeded random source and raw printing. A crash helper runs in a child
 * JVM, so the test process itself survives.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import jrockit.ext.ThreadInfo;
import jrockit.internal.CodeCoverage;
import jrockit.management.jvmpi.Tracker;
import jrockit.reflect.MemberAccess;

class VmHelpersTest {

  /** Calls a method as the VM does, by reflection; what it throws comes out unwrapped. */
  private static Object call(Class<?> c, String name, Class<?>[] types, Object... args)
      throws Throwable {
    Method m = c.getDeclaredMethod(name, types);
    // The helpers need not be public, so access is forced.
    m.setAccessible(true);
    try {
      return m.invoke(null, args);
    } catch (InvocationTargetException e) {
      // Rethrowing the cause lets assertThrows see the helper's own exception rather than
      // InvocationTargetException.
      throw e.getCause();
    }
  }

  /**
   * Parameter lists for the reflective calls: one long, two longs, or none.
   */
  private static final Class<?>[] LONG = {long.class};
  private static final Class<?>[] LONGS = {long.class, long.class};
  private static final Class<?>[] NONE = {};

  /**
   * The class's ID as a long, the form the helpers take; cb maps it on through
   * Reflect.IClassBlock.getCB.
   */
  private static long id(Class<?> c) {
    return Reflect.IClass.getID(c);
  }

  private static long cb(Class<?> c) {
    return Reflect.IClassBlock.getCB(id(c));
  }

  /**
   * Asserts the exception type and returns its message for comparison.
   */
  private static String thrown(Class<? extends Throwable> type, Executable body) {
    return assertThrows(type, body).getMessage();
  }

  @Test
  void exceptionHandlerThrowsWithItsMessages() throws Throwable {
    Class<?> h = ExceptionHandler.class;
    // The class-cast message names the first class passed, String, not the target Integer.
    assertEquals("java.lang.String", thrown(ClassCastException.class,
        () -> call(h, "throwClassCastException", LONGS, cb(String.class), cb(Integer.class))));
    assertEquals("java.util.List", thrown(IncompatibleClassChangeError.class,
        () -> call(h, "throwIncompatibleClassChangeError", LONG, id(List.class))));
    // throwIllegalAccess takes the value from Reflect.IClass.getIName, not the ID.
    assertEquals("java.lang.Thread", thrown(IllegalAccessError.class,
        () -> call(h, "throwIllegalAccess", LONG, Reflect.IClass.getIName(id(Thread.class)))));
    assertEquals("-3", thrown(ArrayIndexOutOfBoundsException.class,
        () -> call(h, "throwArrayIndexOutOfBoundsException", new Class<?>[] {int.class}, -3)));
    assertEquals("Class cannot be casted to array", thrown(ClassCastException.class,
        () -> call(h, "throwClassCastToArrayException", NONE)));
    assertEquals("java.lang.Number", thrown(InstantiationError.class,
        () -> call(h, "throwInstantiationError", LONG, id(Number.class))));
    assertEquals("Tried to assign final field", thrown(IncompatibleClassChangeError.class,
        () -> call(h, "throwFinalFieldAssignedError", NONE)));
    // The rendered text must start with the exception line and include stack frames and the cause.
    String trace = (String) call(h, "toString", new Class<?>[] {Throwable.class},
        new IllegalStateException("boom", new Error("cause")));
    assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
    assertTrue(trace.contains("\tat ") && trace.contains("Caused by: java.lang.Error: cause"));
  }

  @Test
  void rniTypeChecksAndCallProfiler() throws Throwable {
    // These return normally: Integer is a Number, and String is a CharSequence.
    call(RNI.class, "typeCheck", LONGS, cb(Integer.class), cb(Number.class));
    call(RNI.class, "typeCheckSpecial", LONGS, cb(String.class), cb(CharSequence.class));
    assertEquals("java.lang.Integer", thrown(ClassCastException.class,
        () -> call(RNI.class, "typeCheck", LONGS, cb(Integer.class), cb(String.class))));
    // Object does not implement Runnable. The error is IncompatibleClassChangeError, and its
    // message names the class checked.
    assertEquals("java.lang.Object", thrown(IncompatibleClassChangeError.class,
        () -> call(RNI.class, "typeCheckSpecial", LONGS, cb(Object.class), cb(Runnable.class))));

    // Two 8-byte slots plus a 4-byte overflow counter, all zeroed. The reads below show that each
    // slot holds a site at 0 and its count at 4.
    long buf = Memory.allocateMemory(2 * 8 + 4);
    Memory.setMemory(buf, 0, 2 * 8 + 4);
    Class<?>[] types = {int.class, long.class, int.class};
    // With 2 slots, site 5 takes slot 0 and counts 3, and 6 takes slot 1 with 1. Sites 7 and 8
    // find no free slot and raise the counter at 16 to 2.
    for (int site : new int[] {5, 5, 6, 5, 7, 8}) {
      call(RNI.class, "callProfilerHelper", types, site, buf, 2);
    }
    assertEquals(5, Memory.getInt(buf, 0));
    assertEquals(6, Memory.getInt(buf, 4));
    assertEquals(3, Memory.getInt(buf, 8), "repeats of site 5");
    assertEquals(1, Memory.getInt(buf, 12));
    assertEquals(2, Memory.getInt(buf, 16), "sites 7 and 8 overflow");
    Memory.freeMemory(buf);
  }

  @Test
  void memberAccessComparesPackageAndLoader() throws Throwable {
    // this test class is of Memory's package, under the application's loader
    Class<?>[] classes = {Class.class, Class.class};
    // RNI and Memory give true, and String's package gives false. This class gives false despite
    // the shared package name, so the loader counts as well.
    assertTrue((boolean) call(MemberAccess.class, "isSameClassPackage", classes, RNI.class, Memory.class));
    assertFalse((boolean) call(MemberAccess.class, "isSameClassPackage", classes, Memory.class, String.class));
    assertFalse((boolean) call(MemberAccess.class, "isSameClassPackage", classes, Memory.class, getClass()));
    // The long overload takes class IDs and must give the same answers.
    assertFalse((boolean) call(MemberAccess.class, "isSameClassPackage", LONGS, id(Memory.class), id(getClass())));
    assertTrue((boolean) call(MemberAccess.class, "isSameClassPackage", LONGS, id(Memory.class), id(RNI.class)));
  }

  @Test
  @SuppressWarnings("unchecked")
  void trackerReachesTheProfilerOnlyWhenSwitchedOn() throws Throwable {
    // Lists that the bound Tracker hooks append to, reached by name and reflection.
    Class<?> standIn = Class.forName("stubs.jrockit.management.jvmpi.Tracker");
    List<Object> allocs = (List<Object>) standIn.getField("ALLOC_SITES").get(null);
    List<Object> calls = (List<Object>) standIn.getField("CALL_SITES").get(null);
    List<Object> returns = (List<Object>) standIn.getField("RETURN_SITES").get(null);
    Object site = new Object();
    call(Tracker.class, "allocSite", new Class<?>[] {Object.class}, site);
    Tracker.CallSite(1);
    Tracker.ReturnSite(2);
    // With the flags off, none of the three hooks records anything.
    assertTrue(allocs.isEmpty() && calls.isEmpty() && returns.isEmpty());
    // Turning on the private allocs and entryexit flags makes each hook record its argument; the
    // int site arrives as a long.
    for (String flag : new String[] {"allocs", "entryexit"}) {
      java.lang.reflect.Field f = Tracker.class.getDeclaredField(flag);
      f.setAccessible(true);
      f.setBoolean(null, true);
    }
    call(Tracker.class, "allocSite", new Class<?>[] {Object.class}, site);
    Tracker.CallSite(3);
    Tracker.ReturnSite(4);
    assertEquals(List.of(site), allocs);
    assertEquals(List.of(3L), calls);
    assertEquals(List.of(4L), returns);
  }

  @Test
  void nativeOnlyApis() throws Exception {
    long before = ThreadInfo.getAllocatedBytes();
    byte[][] garbage = new byte[16][1 << 16];
    // 16 << 16 is the 1 MiB of array payload; headers only add to the count.
    assertTrue(ThreadInfo.getAllocatedBytes() - before >= 16 << 16, garbage.length + " arrays");

    // Each setter must pass its ID to the class read by name here, and the second replaces the
    // first.
    CodeCoverage.setTestID("first");
    Object coverage = Class.forName("stubs.jrockit.internal.CodeCoverage").getField("testID").get(null);
    assertEquals("first", coverage);
    CodeCoverage.setTestIDAndReset("second");
    coverage = Class.forName("stubs.jrockit.internal.CodeCoverage").getField("testID").get(null);
    assertEquals("second", coverage);

    // Reseeding with 17 must replay the same two ints.
    NativeFluff.setRandomSeed(17);
    int[] first = {NativeFluff.nextRandomInt(), NativeFluff.nextRandomInt()};
    NativeFluff.setRandomSeed(17);
    assertEquals(first[0], NativeFluff.nextRandomInt());
    assertEquals(first[1], NativeFluff.nextRandomInt());

    // System.out is replaced by a buffer and restored in finally, so a failing print still leaves
    // the real stream in place.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      NativeFluff.printInt(-4);
      NativeFluff.printIntHex(255);
      NativeFluff.printLong(1L << 40);
      NativeFluff.printString("|".getBytes());
      NativeFluff.printString(new char[] {'c', 'h'});
      NativeFluff.printDouble(0.5);
      NativeFluff.printlnObject(List.of(1));
      NativeFluff.printStackTrace();
    } finally {
      System.setOut(out);
    }
    String text = printed.toString();
    // The prints run together with no separators: -4, ff, 2^40 as 1099511627776, the byte and char
    // strings, 0.5, then the list and a line break. The stack trace must name this method.
    assertTrue(text.startsWith("-4ff1099511627776|ch0.5[1]" + System.lineSeparator()), text);
    assertTrue(text.contains("nativeOnlyApis"), text);
  }

  /**
   * Entry point for the child process: "after" must never be printed if crash stops the process.
   */
  public static final class Crash {
    public static void main(String[] args) {
      NativeFluff.printString("before");
      NativeFluff.crash();
      NativeFluff.printString("after");
    }
  }

  @Test
  void crashEndsTheProcessAtOnce() throws Exception {
    // A fresh JVM with the same argument file and classpath runs Crash, so only the child ends.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "@stubs/jvm.args",
        "-cp", System.getProperty("java.class.path"), Crash.class.getName()).start();
    String out = new String(p.getInputStream().readAllBytes());
    // A nonzero exit and output of exactly "before" show that nothing ran after crash.
    assertTrue(p.waitFor() != 0);
    assertEquals("before", out);
  }
}
