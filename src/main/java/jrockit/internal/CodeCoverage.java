/*
 * Declares two native static methods that each take a test id string and are implemented outside
 * Java.
 */
package jrockit.internal;

public final class CodeCoverage {

  public static native void setTestID( String s );
  public static native void setTestIDAndReset( String s );
}
