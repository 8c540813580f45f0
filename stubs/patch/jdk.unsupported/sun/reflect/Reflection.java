/*
 * Stand-in for sun.reflect.Reflection, which JDK 17 no longer has. Compiled into the module
 * jdk.unsupported (--patch-module). Only getCallerClass is stood in.
 */
package sun.reflect;

public final class Reflection {

  private static final StackWalker WALKER =
      StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

  private Reflection() {
  }

  /**
   * The class of the method depth frames up the stack: 0 is Reflection itself, 1 the method that
   * called getCallerClass, 2 that method's caller. Reflection frames are not counted.
   */
  public static Class<?> getCallerClass(int depth) {
    return WALKER.walk(frames -> frames.skip(depth).findFirst())
        .map(StackWalker.StackFrame::getDeclaringClass).orElse(null);
  }
}
