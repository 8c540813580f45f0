/*
 * Carves objects and arrays out of a per-thread allocation area whose next-free pointer, marker
 * and end are read and written through natives. The public entry points turn a Class into an ID,
 * compute a byte size, and bump next-free when it stays within the marker. Past the marker, the
 * slow path advances the marker chunk by chunk, prefetching or clearing as configured; past the
 * area's end it takes a new area or sends large sizes to a native. After allocation, the
 * Class-based entry points run the JVMTI and leak-tracking hooks and, for plain objects only,
 * finalizer registration.
 */
package jrockit.vm;

import jrockit.annotations.Internal;
import jrockit.annotations.NoSafePoint;
import jrockit.memory.Finalizer;

public class Allocator {

    /**
     * Values compared with CLEAR_TYPE: CLEAR_ON_ALLOC clears each allocation in allocInCurrentTLA,
     * CLEAR_CHUNKS clears the span between the old and new marker in allocSlowCaseInner.
     */
    static final int CLEAR_ON_ALLOC = 0;
    static final int CLEAR_CHUNKS   = 1;
    static final int CLEAR_TLAS     = 2;

    /**
     * Sizes above this go to allocLargeObjectOrArray instead of taking a fresh thread-local area.
     */
    static int LARGE_OBJECT_LIMIT;
    
    /**
     * Prefetching touches one address every PREFETCH_SIZE bytes, reaching up to PREFETCH_DISTANCE
     * past the marker.
     */
    static int PREFETCH_SIZE;
    static int PREFETCH_DISTANCE;
    static boolean REDO_SOME_PREFETCHING;
    static boolean USE_PREFETCHING;
    
    /**
     * Step, in bytes, by which the slow path moves the marker.
     */
    static int CHUNK_SIZE;
    static int CLEAR_TYPE;
 
    // cached allocation vm parameters
    static boolean jvmtiVMObjectAllocs;
    /**
     * When memleakObjectAllocs is set, allocations of the class whose name handle equals
     * memleakClassName drive a counter kept in native memory at memleakCounterAddress.
     */
    private static boolean memleakObjectAllocs;
    private static long memleakCounterAddress;
    private static long memleakClassName;
    private static int memleakFrequency;
    
    private static Object dummyObject1;
    private static Object dummyObject2;
    
    private Allocator() {
    }

    
    /**
     * Stores c into dummyObject2 only when c is the object held in dummyObject1; it has no other
     * effect.
     */
    private static void dummyUsage(Class c) {
        if (c == dummyObject1) {
            dummyObject2 = c;
        }
    }

    /**
     * Takes a backtrace when the shared counter reads 0, then increments it, resetting to 0 once
     * the pre-increment value reaches memleakFrequency. With frequency 2 the counter runs 0, 1, 2,
     * 0, so one call in three takes a backtrace. The object argument is not read.
     */
    @Internal
    private static void memleakBacktrace(Object object) {
        int counter = Memory.getInt(memleakCounterAddress);
        if(counter == 0) {
            memleakBacktrace0();
        }
        if(counter++ >= memleakFrequency) {
            counter = 0;
        }
        Memory.setInt(memleakCounterAddress, counter);
    }
    
    /**
     * Filters by class name handle, so only the configured class advances the counter.
     */
    @Internal
    private static void checkedMemleakBacktrace(long id) {
        if (Reflect.IClass.getIName(id) == Allocator.memleakClassName) {
            memleakBacktrace(null);
        }
    }

    /**
     * The hooks run once the object exists, and finalizer registration happens only on this path,
     * never for arrays.
     */
    public static Object allocObject(Class c) {
        long id = Reflect.IClass.getID(c);
        final Object object = allocObject(id);
        dummyUsage(c);
        
        if (Allocator.jvmtiVMObjectAllocs) {
            jvmtiVMObjectAlloc(object);
        }
        if (Allocator.memleakObjectAllocs) {
            checkedMemleakBacktrace(id);
        }
        
        if(Reflect.IClass.hasFinalizer(id)) {
            Finalizer.register(object);
        }
        return object;
    }
    
    /**
     * Always asks for cleared memory; a negative length throws NegativeArraySizeException in
     * allocArray(long, int, boolean).
     */
    public static Object allocArray(Class c, int arrayLength) {
        long id = Reflect.IClass.getID(c);
        final Object object = allocArray(id, arrayLength, true);
        dummyUsage(c);
        
        if (Allocator.jvmtiVMObjectAllocs) {
            jvmtiVMObjectAlloc(object);
        }
        if (Allocator.memleakObjectAllocs) {
            checkedMemleakBacktrace(id);
        }
        
        return object;
    }

    public static Object allocMultiArray(Class c, int[] lengths) {
        long id = Reflect.IClass.getID(c);
        final Object object = allocMultiArray0(id, lengths);
        dummyUsage(c);
        
        if (Allocator.jvmtiVMObjectAllocs) {
            jvmtiVMObjectAlloc(object);
        }
        if (Allocator.memleakObjectAllocs) {
            checkedMemleakBacktrace(id);
        }
        
        return object;
    }
    
    /**
     * Uses the int stored in the class at this offset as the whole byte size, and passes -1 as
     * arrayLength so that no length field is written.
     */
    public static Object allocObject(long id) {
        long cb = Reflect.IClassBlock.getCB(id);
        int len = Memory.getInt(id, Reflect.offset(523));
        return allocObjectOrArray(cb, len, -1, true);
    }

    public static Object allocArray(long id, int arrayLength, boolean clear) {
        if (arrayLength < 0) {
            throw new NegativeArraySizeException("allocArray");
        } if (arrayLength >= 268435431) {
            // Lengths at or above this bound skip the size computation below and go straight to
            // the native large path with len -1.
            return allocLargeObjectOrArray(Reflect.IClassBlock.getCB(id), -1, arrayLength, clear);
        }
        long cb = Reflect.IClassBlock.getCB(id);
        // Multiplies the class's per-element int by the length, adds 16 and rounds up to a
        // multiple of 8. For example, element size 4 with length 3 gives (12 + 23) & ~7 = 32.
        int len = ((Memory.getInt(id, Reflect.offset(523)) * arrayLength + 23)
                       & ~7);
        return allocObjectOrArray(cb, len, arrayLength, clear);
    }
    
    
    /**
     * Takes the size as a long; anything beyond Integer.MAX_VALUE goes to the native large path,
     * and the rest enters the slow path with the thread's area state read fresh.
     */
    @NoSafePoint
    public static Object allocSlowCase(long cb, long len, int arrayLength,
                                  boolean clear) {
        if (len > Integer.MAX_VALUE) {
            return allocLargeObjectOrArray(cb, -1, arrayLength, clear);
        }
        
        long p = getTLAInfo();
        long m = getTLAMarker(p);
        long free = getTLANextFree(p);
        return allocSlowCaseInner(cb, (int) len, arrayLength, clear, p, m, free + len, free);
    }

   /**
    * Keeps calling the native until the area's next-free reads nonzero, then prefetches the first
    * CHUNK_SIZE + PREFETCH_DISTANCE bytes when prefetching is on.
    */
   @NoSafePoint
   private static void getNewTLA(long p) {
        long nf;
        do {
            nativeGetNewTLA();
            nf = getTLANextFree(p);
        } while (nf == 0);
        if (Allocator.USE_PREFETCHING) {
            for (int pos = 0; pos < Allocator.CHUNK_SIZE + Allocator.PREFETCH_DISTANCE; pos += Allocator.PREFETCH_SIZE) {
                Intrinsics.prefetch(nf, pos);
            }
        }
    }

    /**
     * After a new area is taken, allocObjectOrArray reads the area pointers again, so the request
     * is retried against the new area and not against the caller's stale values.
     */
    @NoSafePoint
    private static Object allocLargerThanFreeTLA(long cb, int len, int arrayLength, boolean clear,
                                               long p) {
        if (len > Allocator.LARGE_OBJECT_LIMIT) {
            return allocLargeObjectOrArray(cb, len, arrayLength, clear);
        }
        getNewTLA(p);
        return allocObjectOrArray(cb, len, arrayLength, clear);
    }
    
    /**
     * Next-free is published before the header is written; the header word is copied from the
     * class block, and an arrayLength of -1 leaves the slot after the header untouched.
     */
    @NoSafePoint
    private static Object allocInCurrentTLA(long cb, int len, int arrayLength,
                                            boolean clear, long p, long newNextFree,
                                            long addr) {
        setTLANextFree(p, newNextFree);
        if (Allocator.CLEAR_TYPE == Allocator.CLEAR_ON_ALLOC && clear) {
            memclear(addr, len);
        }
        Memory.setLong(addr, 0,
                       Memory.getLong(cb,
                                      Reflect.offset(258)));
        // Only arrays, where arrayLength >= 0, get their length, right after the header word.
        if (arrayLength >= 0) {
            Memory.setInt(addr, Memory.objectHeaderSize(), arrayLength);
        }
        return addressToObject(addr);
    }

    /**
     * With neither prefetching nor chunk clearing, this method never moves the marker and hands
     * the request to allocLargerThanFreeTLA. Example with CHUNK_SIZE 256, m 1000, newNextFree 1300
     * and end 1600: the marker steps to 1256, then 1512, which covers 1300; with end 1400 it is
     * clamped to 1400.
     */
    @NoSafePoint
    private static Object allocSlowCaseInner(long cb, int len, int arrayLength, boolean clear,
                                             long p, long m, long newNextFree,
                                             long free) {
        long newMarker;
        if (Allocator.USE_PREFETCHING || Allocator.CLEAR_TYPE == Allocator.CLEAR_CHUNKS) {
            long tlaEnd = Memory.getAddress(p,
                                       Reflect
                                         .offset(3075));
            // Unsigned comparison: allocation fits only if the new next-free does not pass tlaEnd.
            if (!(Intrinsics.cmpugt(newNextFree,
                                             tlaEnd))) {
                // Moves the marker forward in whole chunks until it covers newNextFree, then
                // clamps it to tlaEnd.
                for (newMarker = m + Allocator.CHUNK_SIZE;
                     Intrinsics.cmpugt(newNextFree,
                                            newMarker);
                     newMarker += Allocator.CHUNK_SIZE) {
                    /* advance the marker chunk by chunk */
                }
                if (Intrinsics.cmpugt(newMarker,
                                           tlaEnd)) {
                    newMarker = tlaEnd;
                }
                if (Allocator.USE_PREFETCHING) {
                    // Unless REDO_SOME_PREFETCHING is set, prefetching starts PREFETCH_DISTANCE
                    // past the old marker, since the previous advance already prefetched up to
                    // there.
                    long beg = !Allocator.REDO_SOME_PREFETCHING
                      ? m + Allocator.PREFETCH_DISTANCE : m;
                    long end = newMarker + Allocator.PREFETCH_DISTANCE;
                    for (long pos = beg;
                         Intrinsics.cmpugt(end, pos);
                         pos += Allocator.PREFETCH_SIZE) {
                        Intrinsics.prefetch(pos);
                    }
                }
                if (Allocator.CLEAR_TYPE == Allocator.CLEAR_CHUNKS) {
                    // Clears exactly the bytes between the old and new marker, so memory below the
                    // marker is already cleared when the fast path hands it out.
                    memclear(m, newMarker - m);
                }
                setTLAMarker(p, newMarker);
                return allocInCurrentTLA(cb, len, arrayLength, clear, p, newNextFree,
                                         free);
            }
        }
        return allocLargerThanFreeTLA(cb, len, arrayLength, clear, p);
    }
    
    @NoSafePoint
    private static Object allocObjectOrArray(long cb, int len, int arrayLength,
                                                 boolean clear) {
        // Fast path: when the bumped next-free stays at or below the marker, compared unsigned,
        // the object goes in directly; otherwise the slow path decides.
        long p = getTLAInfo();
        long m = getTLAMarker(p);
        long free = getTLANextFree(p);
        long newNextFree = free + len;
        if (!(Intrinsics.cmpugt(newNextFree, m))) {
            return allocInCurrentTLA(cb, len, arrayLength, clear, p, newNextFree, free);
        }
        return allocSlowCaseInner(cb, len, arrayLength, clear, p, m, newNextFree,
                                  free);
    }

    private static native void nativeGetNewTLA();
    private static native Object addressToObject(long a);
    private static native long getTLAInfo();
    private static native long getTLABottom(long a);
    private static native long getTLANextFree(long a);
    private static native long getTLAMarker(long a);
    private static native void setTLANextFree(long a, long b);
    private static native void setTLAMarker(long a, long b);
    private static native void memclear(long addr, long len);
    private static native Object allocLargeObjectOrArray(long cb, int len,
                                                       int arrayLength, boolean clear);
    public static native Object alloc2DimArray(long id, int l1, int l2);
    public static native Object allocMultiArray(long id, int l,
                                                       long adp);
    private static native Object allocMultiArray0(long id, int[] lengths);

    @Internal
    private final static native void jvmtiVMObjectAlloc(Object o);
    
    @Internal
    private final static native void memleakBacktrace0();

}
