/*
 * Stand-in for the VM's code coverage hooks (see README): it keeps the current test id. The
 * coverage tool itself is not stood in, so a reset has no data to clear.
 */
package stubs.jrockit.internal;

public final class CodeCoverage {

  public static volatile String testID;

  private CodeCoverage() {
  }

  public static void setTestID(String s) {
    testID = s;
  }

  public static void setTestIDAndReset(String s) {
    testID = s;
  }
}
