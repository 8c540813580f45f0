/*
 * Stand-in for the VM's properties (see README): the JVM's system properties.
 */
package stubs.jrockit.vm;

public final class VM {

  private VM() {
  }

  public static String getProperty(String key) {
    return System.getProperty(key);
  }
}
