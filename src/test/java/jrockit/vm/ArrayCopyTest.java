/*
 * Checks ArrayCopy.copy against System.arraycopy, and Memset.set against Arrays.fill, over every
 * primitive element type, many start offsets and lengths, and ranges that overlap inside one
 * array. It also covers reference arrays, where a store that fails partway keeps the elements
 * already copied, and the exceptions for bad indexes, null arrays and mismatched types. Each case
 * builds fresh 48-element arrays from a seed, so that source and destination hold different
 * contents.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ArrayCopyTest {

  /**
   * All eight primitive element types, from 8-byte down to 1-byte, so that every element width is
   * exercised.
   */
  private static final Class<?>[] PRIMITIVES = {long.class, double.class, int.class, float.class,
      short.class, char.class, byte.class, boolean.class};

  /**
   * Element i holds value(type, seed * 100 + i). Seed 1 gives 100..147 and seed 2 gives 200..247,
   * narrowed for the small types, so a missing or misplaced element shows for most types.
   */
  private static Object filled(Class<?> type, int seed) {
    Object a = Array.newInstance(type, 48);
    for (int i = 0; i < 48; i++) {
      Array.set(a, i, value(type, seed * 100 + i));
    }
    return a;
  }

  /**
   * Boxes v as the wrapper Array.set needs for the type. Boolean is the only type left to the
   * default, and it becomes true for even v.
   */
  private static Object value(Class<?> type, int v) {
    switch (type.getName()) {
      case "long": return (long) v;
      case "double": return (double) v;
      case "int": return v;
      case "float": return (float) v;
      case "short": return (short) v;
      case "char": return (char) v;
      case "byte": return (byte) v;
      default: return (v & 1) == 0;
    }
  }

  /**
   * Gives a same-typed copy, so the expected result starts from exactly dest's contents.
   */
  private static Object copyOf(Object a) {
    Object c = Array.newInstance(a.getClass().getComponentType(), Array.getLength(a));
    System.arraycopy(a, 0, c, 0, Array.getLength(a));
    return c;
  }

  @Test
  void everyPrimitiveTypeAtEveryAlignmentAndOverlap() {
    for (Class<?> type : PRIMITIVES) {
      for (int from = 0; from < 9; from++) {
        for (int to = 0; to < 9; to++) {
          // Lengths step by 1 below 20, then by 7 (20, 27, 34). They stop where the larger start
          // plus len would pass 39, so both ranges stay inside the 48 elements; with from or to at
          // 8, the last length is 27.
          for (int len = 0; len <= 39 - Math.max(from, to); len += (len < 20 ? 1 : 7)) {
            Object src = filled(type, 1);
            Object dest = filled(type, 2);
            Object expected = copyOf(dest);
            System.arraycopy(src, from, expected, to, len);
            ArrayCopy.copy(src, from, dest, to, len);
            // deepToString on a one-element wrapper prints any primitive array, so one
            // assertEquals serves all eight types, and the message names the failing case.
            assertEquals(Arrays.deepToString(new Object[] {expected}),
                Arrays.deepToString(new Object[] {dest}), type + " " + from + " " + to + " " + len);

            // With one array as both source and destination, System.arraycopy acts as if through a
            // temporary copy, so ArrayCopy must match it whichever way the ranges overlap.
            Object same = filled(type, 3);
            Object sameExpected = copyOf(same);
            System.arraycopy(sameExpected, from, sameExpected, to, len);
            ArrayCopy.copy(same, from, same, to, len);
            assertEquals(Arrays.deepToString(new Object[] {sameExpected}),
                Arrays.deepToString(new Object[] {same}), "overlap " + type + " " + from + " " + to + " " + len);
          }
        }
      }
    }
  }

  @Test
  void referenceArrays() {
    String[] strings = {"a", "b", "c", "d", "e"};
    Object[] objects = new Object[6];
    ArrayCopy.copy(strings, 1, objects, 2, 3);
    assertArrayEquals(new Object[] {null, null, "b", "c", "d", null}, objects);

    Object[] overlap = {"0", "1", "2", "3", "4", "5"};
    // The destination lies after the source here, so a naive forward copy would reread overwritten
    // slots and end as 0,1,0,1,0,1.
    ArrayCopy.copy(overlap, 0, overlap, 2, 4);
    assertArrayEquals(new Object[] {"0", "1", "0", "1", "2", "3"}, overlap);
    // Now the destination lies before the source, the opposite direction of overlap.
    ArrayCopy.copy(overlap, 2, overlap, 0, 4);
    assertArrayEquals(new Object[] {"0", "1", "2", "3", "2", "3"}, overlap);

    Object[] mixed = {"x", "y", 7, "z"};
    String[] target = new String[4];
    // The Integer at index 2 cannot go into a String[]. The failure comes at that element, and the
    // two strings before it are already stored.
    assertThrows(ArrayStoreException.class, () -> ArrayCopy.copy(mixed, 0, target, 0, 4));
    assertArrayEquals(new String[] {"x", "y", null, null}, target);
  }

  @Test
  void checksAndErrors() {
    int[] a = new int[4];
    int[] b = new int[4];
    // A negative index or length, or a range that passes either end, each raise
    // ArrayIndexOutOfBoundsException.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayCopy.copy(a, -1, b, 0, 1));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayCopy.copy(a, 0, b, -1, 1));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayCopy.copy(a, 0, b, 0, -1));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayCopy.copy(a, 2, b, 0, 3));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayCopy.copy(a, 0, b, 3, 2));
    // 1 + Integer.MAX_VALUE overflows int, so the bounds check must not depend on that sum staying
    // positive.
    assertThrows(ArrayIndexOutOfBoundsException.class,
        () -> ArrayCopy.copy(a, 1, b, 0, Integer.MAX_VALUE));
    assertThrows(NullPointerException.class, () -> ArrayCopy.copy(a, 0, null, 0, 1));
    assertThrows(NullPointerException.class, () -> ArrayCopy.copy(null, 0, b, 0, 1));
    // Different primitive element types, a primitive-to-reference copy and a non-array destination
    // each give ArrayStoreException.
    assertThrows(ArrayStoreException.class, () -> ArrayCopy.copy(a, 0, new long[4], 0, 1));
    assertThrows(ArrayStoreException.class, () -> ArrayCopy.copy(a, 0, new Object[4], 0, 1));
    assertThrows(ArrayStoreException.class, () -> ArrayCopy.copy(a, 0, "text", 0, 1));
    // A zero length at an index equal to the array length is in bounds and copies nothing.
    ArrayCopy.copy(a, 4, b, 4, 0);
  }

  @Test
  void memsetAtEveryAlignment() {
    // Starts 0..9, each with every length up to the end of 40 elements, for 1-, 2- and 4-byte
    // elements.
    for (int index = 0; index < 10; index++) {
      for (int length = 0; index + length <= 40; length++) {
        byte[] bytes = new byte[40];
        char[] chars = new char[40];
        int[] ints = new int[40];
        Memset.set((byte) -3, bytes, index, length);
        Memset.set('\uabcd', chars, index, length);
        Memset.set(-7, ints, index, length);
        byte[] eb = new byte[40];
        char[] ec = new char[40];
        int[] ei = new int[40];
        Arrays.fill(eb, index, index + length, (byte) -3);
        Arrays.fill(ec, index, index + length, '\uabcd');
        Arrays.fill(ei, index, index + length, -7);
        assertArrayEquals(eb, bytes, index + " " + length);
        assertArrayEquals(ec, chars, index + " " + length);
        assertArrayEquals(ei, ints, index + " " + length);
      }
    }
    // Each of these ranges starts before 0 or ends past element 4.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> Memset.set((byte) 1, new byte[4], -1, 2));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> Memset.set('a', new char[4], 2, 3));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> Memset.set(1, new int[4], 4, 1));
  }
}
