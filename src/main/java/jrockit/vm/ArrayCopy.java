/*
 * Implements array copying: copy takes the element size and lengths from the destination's type,
 * checks the ranges and picks a direction. Primitive copies work on byte offsets and split the
 * work between natives for unaligned leading bytes and natives for aligned blocks. Overlapping
 * copies within one array run backwards, so each source element is read before it is overwritten.
 * Object arrays are bulk-copied when isAssignable allows it and copied element by element
 * otherwise, while the copy_checks_done variants enter after the checks with a fixed element size.
 */
package jrockit.vm;

import jrockit.annotations.ForceInline;

public class ArrayCopy {

    /**
     * Header size added to every index-based offset, so offsets handed to the natives are measured
     * from the start of the array object.
     */
    private final static int base;
    private final static int OBJPTRSIZE;
    /**
     * ALIGN is fixed at 8, so isOffsetAligned and hasSameAlignment always take their first branch.
     */
    private final static int ALIGN;
    private final static int BLOCKLENGTH;
    private final static boolean DESTALIGNED_OK;
    private final static int BIGCOPY_SIZE;

    private final static boolean USES_UNALIGNED_LARGE;
    
    private final static int UNALIGNED_LARGE1;
    private final static int UNALIGNED_LARGE2;
    private final static int UNALIGNED_LARGE4;
    
    /**
     * Byte limits at or under which an unaligned primitive copy goes entirely to the small native
     * for its element size, instead of the align-up and block path.
     */
    private final static int UNALIGNED_SMALL1;
    private final static int UNALIGNED_SMALL2;
    private final static int UNALIGNED_SMALL4;

    static {
        base                    = Memory.arrayHeaderSize();
        OBJPTRSIZE              = Memory.objectRefSize();
        ALIGN                   = 8;
        BLOCKLENGTH             = 8;
        DESTALIGNED_OK          = true; 

        BIGCOPY_SIZE            = 2048;
        
        // With this false, fcopy never takes the memcpy_unaligned_large branch.
        USES_UNALIGNED_LARGE    = false; 

        UNALIGNED_LARGE1        = 0x7FFF0000;
        UNALIGNED_LARGE2        = 0x7FFF0000;
        UNALIGNED_LARGE4        = 0x7FFF0000;
        UNALIGNED_SMALL1        = 15;
        UNALIGNED_SMALL2        = 15;
        UNALIGNED_SMALL4        = 15;
    }

    /**
     * src is cast to the type chosen by dest, so a mismatched pair, or a dest that is no array,
     * turns the ClassCastException into ArrayStoreException. A null dest throws
     * NullPointerException explicitly; a null src throws it from the length read, which is not
     * caught. Bounds are checked before any byte moves, so a failed check leaves dest unchanged.
     */
    @ForceInline
    static public void copy(Object src, int from,
                            Object dest, int to,
                            int len) {
        int elementSize;
        int srcLen;
        int destLen;
        boolean isObjArray = false;
        
        try {
            if (dest == null) {
                throw new NullPointerException
                          ("null array passed into arraycopy");
            } else if (dest instanceof long[]) {
                elementSize = Memory.BYTES_LONG;
                srcLen      = ((long[]) src).length;
                destLen     = ((long[]) dest).length;
            } else if (dest instanceof double[]) {
                elementSize = Memory.BYTES_DOUBLE;
                srcLen      = ((double[]) src).length;
                destLen     = ((double[]) dest).length;
            } else if (dest instanceof int[]) {
                elementSize = Memory.BYTES_INT;
                srcLen      = ((int[]) src).length;
                destLen     = ((int[]) dest).length;
            } else if (dest instanceof float[]) {
                elementSize = Memory.BYTES_FLOAT;
                srcLen      = ((float[]) src).length;
                destLen     = ((float[]) dest).length;
            } else if (dest instanceof short[]) {
                elementSize = Memory.BYTES_SHORT;
                srcLen      = ((short[]) src).length;
                destLen     = ((short[]) dest).length;
            } else if (dest instanceof char[]) {
                elementSize = Memory.BYTES_CHAR;
                srcLen      = ((char[]) src).length;
                destLen     = ((char[]) dest).length;
            } else if (dest instanceof byte[]) {
                elementSize = Memory.BYTES_BYTE;
                srcLen      = ((byte[]) src).length;
                destLen     = ((byte[]) dest).length;
            } else if (dest instanceof boolean[]) {
                elementSize = Memory.BYTES_BOOLEAN;
                srcLen      = ((boolean[]) src).length;
                destLen     = ((boolean[]) dest).length;
            } else {
                elementSize = OBJPTRSIZE;
                srcLen      = ((Object[]) src).length;
                destLen     = ((Object[]) dest).length;
                isObjArray = true;
            }
        } catch (ClassCastException e) {
            throw new ArrayStoreException();
        }
        arraycopy_check(srcLen, from,
                        destLen, to,
                        len);
        copy_checks_done(src, from, dest, to, len, elementSize, isObjArray);
    }

    /**
     * Only a copy within one array toward higher indices needs to run backwards; with from >= to,
     * or with two distinct arrays, a forward copy never reads a slot it has already written. For
     * example, from 0 to 2 with len 5 in one array must copy element 4 first.
     */
    @ForceInline
    static private void copy_checks_done(Object src, int from,
                                         Object dest, int to,
                                         int len,
                                         int elementSize,
                                         boolean isObjArray) {
        if(isObjArray) {
            if (src == dest && from < to ) {
                rcopyObject(src, from, to, len, elementSize);
            } else {
                fcopyObject(src, from, dest, to, len, elementSize);
            }
        } else {
            if (src == dest && from < to ) {
                rcopy(src, from, to, len, elementSize);
            } else {
                fcopy(src, from, dest, to, len, elementSize);
            }
        }
    }
    
    /**
     * These skip arraycopy_check entirely, so callers must have validated the indices and length
     * themselves.
     */
    static private void copy_checks_done1(Object src, int from,
                                          Object dest, int to,
                                          int len) {
        copy_checks_done(src, from, dest, to, len, 1, false);
    }

    static private void copy_checks_done2(Object src, int from,
                                          Object dest, int to,
                                          int len) {
        copy_checks_done(src, from, dest, to, len, 2, false);
    }

    static private void copy_checks_done4(Object src, int from,
                                          Object dest, int to,
                                          int len) {
        copy_checks_done(src, from, dest, to, len, 4, false);
    }

    static private void copy_checks_done8(Object src, int from,
                                          Object dest, int to,
                                          int len) {
        copy_checks_done(src, from, dest, to, len, 8, false);
    }

    static private void copy_checks_doneObj(Object src, int from,
                                          Object dest, int to,
                                          int len) {
        copy_checks_done(src, from, dest, to, len, OBJPTRSIZE, true);
    }

    
    /**
     * The srcEnd < 0 and destEnd < 0 tests catch int overflow: from 2147483000 with len 1000 wraps
     * srcEnd negative, which srcEnd > alen alone would miss. A zero len with in-range indices
     * passes and copies nothing.
     */
    @ForceInline
    static private void arraycopy_check(int alen, int from,
                                        int blen, int to,
                                        int len) {
        /* Two boundaries and a count to satisfy them all. */
        int srcEnd = from + len;
        int destEnd = to + len;
        if (from < 0 ||
            to < 0 ||
            len < 0 ||
            srcEnd > alen ||
            srcEnd < 0 ||
            destEnd > blen ||
            destEnd < 0)
            throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Tests a byte offset against ALIGN, using masks for the power-of-two cases.
     */
    @ForceInline
    static private boolean isOffsetAligned(long offset) {
        if(ALIGN == 8) {
            return (offset & 7) == 0;
        } else if(ALIGN == 16) {
            return (offset & 15) == 0;
        } else {
            return (offset % ALIGN) == 0;
        }
    }

    /**
     * True when both offsets sit at the same position within an ALIGN-sized block.
     */
    @ForceInline
    static private boolean hasSameAlignment(long offset1,
                                            long offset2) {
        if(ALIGN == 8) {
            return (offset1 & 7) == (offset2 & 7);
        } else if(ALIGN == 16) {
            return (offset1 & 15) == (offset2 & 15);
        } else {
            return (offset1 % ALIGN) == (offset2 % ALIGN);
        }
    }

    /**
     * If the destination offset is not 8-aligned, copies of at most 15 bytes go wholly to a small
     * native. Larger ones first copy the gap up to the next 8-byte boundary, then block-copy the
     * rest. Example: dstOffset 21 gives a gap of 3, so 3 bytes go through memcpy_alignup and the
     * block copy starts at destination offset 24 with 3 fewer bytes. Only the destination is
     * aligned; the source offset moves by the same gap whatever its own alignment.
     */
    @ForceInline
    static private void fcopy(Object src, int from, Object dest, int to,
                              int len, int eSize) {
        int srcOffset = base + from * eSize;
	int dstOffset = base + to   * eSize;
        int bytesToCopy = len * eSize;
        
        if (!isOffsetAligned(dstOffset)) {
            if(USES_UNALIGNED_LARGE) {
                if( ( (eSize == 1 && bytesToCopy <= UNALIGNED_LARGE1)
                      || (eSize == 2 && bytesToCopy <= UNALIGNED_LARGE2)
                      || (eSize == 4 && bytesToCopy <= UNALIGNED_LARGE4) ) ) {
                    memcpy_unaligned_large(src, srcOffset, dest, dstOffset,
                                           bytesToCopy, eSize);
                    return;
                }
            }
            if (eSize == 1 && bytesToCopy <= UNALIGNED_SMALL1) {
                memcpy_unaligned_small1(src, srcOffset, dest, dstOffset,
                                        bytesToCopy);
                return;
            } 
            if (eSize == 2 && bytesToCopy <= UNALIGNED_SMALL2) {
                memcpy_unaligned_small2(src, srcOffset, dest, dstOffset,
                                        bytesToCopy);
                return;
            } 
            if (eSize == 4 && bytesToCopy <= UNALIGNED_SMALL4) {
                memcpy_unaligned_small4(src, srcOffset, dest, dstOffset,
                                        bytesToCopy);
                return;
            }
            int gap = 8 - (dstOffset & 7);
            bytesToCopy -= gap;
            memcpy_alignup(src, srcOffset, dest, dstOffset, gap, eSize); 
            srcOffset += gap;
            dstOffset += gap;
        }

        memcpyBlock(src, srcOffset, dest, dstOffset, bytesToCopy, eSize);
    }
    
    /**
     * The element size picks the native; any size other than 2, 4 or 8 uses the byte-wise variant.
     */
    @ForceInline
    static private void memcpyBlock(Object src, int srcOffset, Object dest,
                                    int dstOffset, int bytesToCopy, int eSize) {
        if (eSize == 2) {
            memcpy_block2(src, srcOffset, dest, dstOffset, bytesToCopy);
        } else if (eSize == 4) {
            memcpy_block4(src, srcOffset, dest, dstOffset, bytesToCopy);

        } else if (eSize == 8) {
            memcpy_block8(src, srcOffset, dest, dstOffset, bytesToCopy);
        } else {
            memcpy_block1(src, srcOffset, dest, dstOffset, bytesToCopy);
        }
    }
    /**
     * Same dispatch as memcpyBlock for unaligned copies, with no 8-byte case.
     */
    @ForceInline
    static private void memcpyUnaligned(Object src, int srcOffset, Object dest,
                                        int dstOffset, int bytesToCopy,
                                        int eSize) {
        if (eSize == 2) {
            memcpy_unaligned2(src, srcOffset, dest, dstOffset, bytesToCopy);
        } else if (eSize == 4) {
            memcpy_unaligned4(src, srcOffset, dest, dstOffset, bytesToCopy);
        } else {
            memcpy_unaligned1(src, srcOffset, dest, dstOffset, bytesToCopy);
        }
    }
    
    
    
    /**
     * Offsets start one past the end of each range, and the copy runs toward lower addresses.
     * Under 8 bytes, or with either end unaligned, everything goes to rmemcpy_unaligned. Otherwise
     * the whole 8-byte blocks go first, passing the offset of the last block, and the leftover low
     * bytes follow. Example: 20 bytes ending at offset 56 copy 16 bytes down from 48, then 4 bytes
     * ending at 40.
     */
    static private void rcopy(Object array, int from, int to,
                              int len, int eSize) {
        int bytesToCopy = len * eSize;
        int srcOffset = base + from * eSize + bytesToCopy;
	int dstOffset = base + to   * eSize + bytesToCopy;
        if (bytesToCopy < 8 ||
            !isOffsetAligned(dstOffset) ||
            !isOffsetAligned(srcOffset)) {
            rmemcpy_unaligned(array, srcOffset, dstOffset, bytesToCopy, eSize);
        } else {
            rmemcpy_block(array, srcOffset - 8, dstOffset - 8,
                          bytesToCopy & ~7);
            srcOffset -= bytesToCopy & ~7;
            dstOffset -= bytesToCopy & ~7;
            if((bytesToCopy & 7) > 0) {
                rmemcpy_unaligned(array, srcOffset, dstOffset, bytesToCopy & 7,
                                  eSize);
            }
        }
    }

    /**
     * When isAssignable(dest, src) is false, each element goes through a Java array store, so each
     * store gets the language's type check, and an incompatible element throws ArrayStoreException
     * after the earlier ones were copied. Otherwise the references are copied as one block.
     */
    @ForceInline
    static private void fcopyObject(Object src, int from, Object dest, int to,
                                    int len, int eSize) {
        if(!Reflect.IClass.isAssignable(dest, src)) {
            Object[] srcA  = (Object[])src;
            Object[] destA = (Object[])dest;
            int top = from + len; 
            while(from<top) {
                destA[to++] = srcA[from++];
            }
        } else {
            memcpy_block_o(src, base + from * eSize, dest, base + to * eSize,
                           len * eSize);
        }
    }
    
    /**
     * Passes the offset of the last slot in each range, and the native walks down from there,
     * which a same-array copy toward higher indices requires.
     */
    static private void rcopyObject(Object array, int from, int to,
                                    int len, int eSize) {
        int bytesToCopy = len * eSize;
        int srcOffset   = base + from * eSize + bytesToCopy;
	int dstOffset   = base + to   * eSize + bytesToCopy;
        rmemcpy_block_o(array, srcOffset - OBJPTRSIZE, dstOffset - OBJPTRSIZE,
                        bytesToCopy);
    }

    
    /**
     * Native copy primitives; all offsets and counts are in bytes, with offsets measured from the
     * start of the array object.
     */
    private static native void memcpy_block1(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void memcpy_block2(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void memcpy_block4(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void memcpy_block8(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void memcpy_alignup(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy, int eSize);
    private static native void memcpy_unaligned1(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void memcpy_unaligned2(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void memcpy_unaligned4(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void memcpy_unaligned_large(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy, int eSize);
    private static native void memcpy_unaligned_small1(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void memcpy_unaligned_small2(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void memcpy_unaligned_small4(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void rmemcpy_block(Object src, long srcOffset, long dstOffset, long bytesToCopy);
    private static native void rmemcpy_unaligned(Object src, long srcOffset, long dstOffset, long bytesToCopy, int eSize);
    private static native void memcpy_block_o(Object src, long srcOffset, Object dest, long dstOffset, long bytesToCopy);
    private static native void rmemcpy_block_o(Object src, long srcOffset, long dstOffset, long bytesToCopy);
    private static native void memcpy_blockInner1(Object src, Object dest, Object mainArray, Object relativeOffset, long bytesToCopy);
    private static native void memcpy_blockInner2(Object src, Object dest, Object mainArray, Object relativeOffset, long bytesToCopy);
    private static native void memcpy_blockInner4(Object src, Object dest, Object mainArray, Object relativeOffset, long bytesToCopy);
    private static native void memcpy_blockInner8(Object src, Object dest, Object mainArray, Object relativeOffset, long bytesToCopy);
}
