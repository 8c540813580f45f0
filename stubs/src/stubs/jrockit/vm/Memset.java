/*
 * Stand-in for the VM's memset native of jrockit.vm.Memset (see README): writes length 8-byte
 * words of the pattern at a byte offset in the VM's array layout.
 */
package stubs.jrockit.vm;

import stubs.Heap;
import stubs.Heap.Place;

public final class Memset {

  private Memset() {
  }

  public static void memset(long pattern, Object array, long offset, int length) {
    for (int i = 0; i < length; i++) {
      Place p = Heap.at(array, offset + 8L * i);
      Heap.UNSAFE.putLong(p.base, p.offset, pattern);
    }
  }
}
