package jrockit.vm;

import jrockit.annotations.ForceInline;

/**
 * Fills array ranges with a value, writing the aligned middle part as
 * 8-byte words through a native helper.
 */
public class Memset {
    /**
     * Whether a byte offset is 8-byte aligned.
     */
    @ForceInline
    private static boolean aligned_ok(int index) {
        return ((index & 7) == 0);
    }

    @ForceInline
    private static void set_checkbounds(int arraylength, int index,
            int length)
            throws ArrayIndexOutOfBoundsException {
        // The index plus length sum can overflow int for huge values. A zero length with a valid
        // index passes the check and writes nothing.
        if (index < 0 || (index + length) > arraylength) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    @ForceInline
    public static void set(byte value, byte[] array, int index, int length) {
        set_checkbounds(array.length, index, length);

        int index_end = index + length;

        /* Step 1, fill until the position is aligned */
        while (!aligned_ok(index) && index < index_end) {
            array[index++] = value;
        }

        /* Step 1+1/2, do the memset of longs, as appropriate */
        int len_longs = (index_end - index) >> 3;
        memset(make_pattern(value), array, Memory.arrayHeaderSize() + index,
                len_longs);
        index += (len_longs << 3);

        /* Step 2, finish the rest */
        while (index < index_end) {
            array[index++] = value;
        }
    }

    @ForceInline
    public static void set(char value, char[] array, int index, int length) {
        set_checkbounds(array.length, index, length);

        int index_end = index + length;

        /* Step 1, fill until the position is aligned */
        while (!aligned_ok(index * Memory.BYTES_CHAR) && index < index_end) {
            array[index++] = value;
        }

        /* Step 1+1/2, do the memset of longs, as appropriate */
        int len_longs = ((index_end - index) * Memory.BYTES_CHAR) >> 3;
        memset(make_pattern(value), array, Memory.arrayHeaderSize()
                + (index * Memory.BYTES_CHAR), len_longs);
        // Each long holds 4 chars, so the index advances by len_longs << 2. For example, 2 longs
        // cover 8 chars.
        index += (len_longs << 2);

        /* Step 2, finish the rest */
        while (index < index_end) {
            array[index++] = value;
        }
    }

    @ForceInline
    public static void set(int value, int[] array, int index, int length) {
        set_checkbounds(array.length, index, length);

        int index_end = index + length;

        /* Step 1, fill until the position is aligned */
        while (!aligned_ok(index * Memory.BYTES_INT) && index < index_end) {
            array[index++] = value;
        }

        /* Step 1+1/2, do the memset of longs, as appropriate */
        int len_longs = ((index_end - index) * Memory.BYTES_INT) >> 3;
        memset(make_pattern(value), array, Memory.arrayHeaderSize()
                + (index * Memory.BYTES_INT), len_longs);
        // Each long holds 2 ints.
        index += (len_longs << 1);

        /* Step 2, finish the rest */
        while (index < index_end) {
            array[index++] = value;
        }
    }

    /**
     * Writes length copies of the 8-byte pattern into array at the given
     * byte offset.
     */
    private native static void memset(long pattern, Object array, long offset,
            int length);

    @ForceInline
    private static long make_pattern(byte value) {
        long intValue = value;
        // The sign-extended byte is brought back into the range 0 to 255 first. Otherwise -1 would
        // set every upper bit, though here that gives the same result only for 0xff.
        if (intValue < 0) {
            intValue += 256;
        }

        return (intValue << 56) | (intValue << 48) | (intValue << 40)
                | (intValue << 32) | (intValue << 24) | (intValue << 16)
                | (intValue << 8) | (intValue);
    }

    @ForceInline
    private static long make_pattern(char value) {
        long intValue = value;

        // A char widens without sign, so the masks are only a precaution. For example, 0x1234
        // becomes 0x1234123412341234.
        return (intValue << 48) | ((intValue << 32) & 0xffff00000000l)
                | ((intValue << 16) & 0xffff0000) | (intValue & 0xffff);
    }

    @ForceInline
    private static long make_pattern(int value) {
        long intValue = value;

        // The mask stops the sign extension of a negative int from overwriting the upper copy.
        return (intValue << 32) | (intValue & 0xffffffffL);
    }
}
