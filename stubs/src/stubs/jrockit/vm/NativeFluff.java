/*
 * Stand-in for the VM's debugging and test natives of jrockit.vm.NativeFluff (see README): the
 * print family writes to standard output, the random numbers are a seeded sequence, crash ends the
 * process at once. The JIT and debugger hooks are not stood in.
 */
package stubs.jrockit.vm;

import java.util.Random;

public final class NativeFluff {

  private static final Random RANDOM = new Random();

  private NativeFluff() {
  }

  public static void printInt(int val) {
    System.out.print(val);
  }

  public static void printIntHex(int val) {
    System.out.print(Integer.toHexString(val));
  }

  public static void printLong(long val) {
    System.out.print(val);
  }

  public static void printFloat(float val) {
    System.out.print(val);
  }

  public static void printDouble(double val) {
    System.out.print(val);
  }

  public static void printString(byte[] val) {
    System.out.print(new String(val));
  }

  public static void printString(char[] val) {
    System.out.print(val);
  }

  public static void printString(String val) {
    System.out.print(val);
  }

  public static void printString2(Object val) {
    System.out.print(val);
  }

  public static void printObject(Object val) {
    System.out.print(val);
  }

  public static void printlnObject(Object val) {
    System.out.println(val);
  }

  public static void setRandomSeed(int seed) {
    RANDOM.setSeed(seed);
  }

  public static int nextRandomInt() {
    return RANDOM.nextInt();
  }

  public static void printStackTrace() {
    new Throwable("stack").printStackTrace(System.out);
  }

  public static void crash() {
    System.out.flush();
    java.lang.Runtime.getRuntime().halt(134);
  }
}
