/*
 * Stand-in for the VM's copy natives of jrockit.vm.ArrayCopy (see README). Offsets are byte
 * offsets in the VM's array layout. Forward copies take start offsets; rmemcpy_unaligned takes
 * offsets one past the end of the range; rmemcpy_block and rmemcpy_block_o take the offset of the
 * last 8-byte block or of the last reference. References are copied as references, with the
 * element size that the VM set in Memory.BYTES_OBJECTREF.
 */
package stubs.jrockit.vm;

import stubs.Heap;
import stubs.Heap.Place;

public final class ArrayCopy {

  private static final sun.misc.Unsafe U = Heap.UNSAFE;

  private ArrayCopy() {
  }

  /** Copies bytes of primitive elements; overlapping ranges come out as if copied through a buffer. */
  private static void bytes(Object src, long srcOffset, Object dest, long dstOffset, long bytes) {
    if (bytes <= 0) {
      return;
    }
    Place from = Heap.at(src, srcOffset);
    Place to = Heap.at(dest, dstOffset);
    U.copyMemory(from.base, from.offset, to.base, to.offset, bytes);
  }

  /** Copies references one by one, backwards when asked, so that an overlap is read before written. */
  private static void references(Object src, long srcOffset, Object dest, long dstOffset,
      long bytes, boolean backwards) {
    int size = jrockit.vm.Memory.BYTES_OBJECTREF;
    for (long i = 0; i < bytes; i += size) {
      long at = backwards ? -i : i;
      Place from = Heap.at(src, srcOffset + at);
      Place to = Heap.at(dest, dstOffset + at);
      U.putObject(to.base, to.offset, U.getObject(from.base, from.offset));
    }
  }

  public static void memcpy_block1(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_block2(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_block4(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_block8(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_alignup(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy, int eSize) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_unaligned1(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_unaligned2(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_unaligned4(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_unaligned_large(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy, int eSize) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_unaligned_small1(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_unaligned_small2(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void memcpy_unaligned_small4(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset, dest, dstOffset, bytesToCopy);
  }

  public static void rmemcpy_block(Object src, long srcOffset, long dstOffset, long bytesToCopy) {
    bytes(src, srcOffset + 8 - bytesToCopy, src, dstOffset + 8 - bytesToCopy, bytesToCopy);
  }

  public static void rmemcpy_unaligned(Object src, long srcOffset, long dstOffset, long bytesToCopy, int eSize) {
    bytes(src, srcOffset - bytesToCopy, src, dstOffset - bytesToCopy, bytesToCopy);
  }

  public static void memcpy_block_o(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy) {
    references(src, srcOffset, dest, dstOffset, bytesToCopy, false);
  }

  public static void rmemcpy_block_o(Object src, long srcOffset, long dstOffset, long bytesToCopy) {
    references(src, srcOffset, src, dstOffset, bytesToCopy, true);
  }
}
