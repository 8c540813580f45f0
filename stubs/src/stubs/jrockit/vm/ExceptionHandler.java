/*
 * Stand-in for the VM's throw of jrockit.vm.ExceptionHandler.throwException (see README): throws
 * the given Throwable as it is, checked ones too.
 */
package stubs.jrockit.vm;

public final class ExceptionHandler {

  private ExceptionHandler() {
  }

  public static void throwException(Throwable t) {
    ExceptionHandler.<RuntimeException>rethrow(t);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
