/*
 * Declares a single native static query that returns a count of allocated bytes and is implemented
 * outside Java.
 */
package jrockit.ext;

public class ThreadInfo {

  public native static long getAllocatedBytes();

}
