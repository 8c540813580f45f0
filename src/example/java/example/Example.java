/*
 * Calls each library feature once from main and prints what it returns: counters, atomics, raw
 * memory, reflective Unsafe, array copy and fill, allocation without constructors, epoll on a
 * pipe, shared-file lookup and Access string helpers. Each block uses only its own locals and the
 * Libc binding, so any one can be changed alone.
 */
package example;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.jna.Library;
import com.sun.jna.Native;

import jrockit.ext.FastPerformanceCounter;
import jrockit.ext.epoll.EPoll;
import jrockit.ext.epoll.EPollEventBuffer;
import jrockit.io.FileUtils;
import jrockit.memory.AtomicInt;
import jrockit.proxy.sun.misc.Unsafe;
import jrockit.vm.Access;
import jrockit.vm.Allocator;
import jrockit.vm.ArrayCopy;
import jrockit.vm.Memory;
import jrockit.vm.Memset;

/**
 * Uses the library as a caller would, a few lines each, and prints the results. Run it as the
 * README says.
 */
public final class Example {

  /**
   * JNA binding to the C library, giving epoll a pipe whose read end can be made readable.
   */
  interface Libc extends Library {
    Libc LIB = Native.load("c", Libc.class);

    int pipe(int[] fds);

    int write(int fd, byte[] bytes, long count);
  }

  static class Point {
    int x;
    long y;
  }

  public static void main(String[] args) throws Exception {
    FastPerformanceCounter counter = new FastPerformanceCounter("requests", 0);
    counter.incrementAndGet();
    counter.addAndGet(41);
    System.out.println("counter " + counter.getName() + " = " + counter.get());

    AtomicInt atomic = AtomicInt.newAtomicInt(5);
    // cas(5, 6) returns the value found, 5, and stores 6; swap(9) then returns 6, leaving 9.
    System.out.println("atomic cas(5, 6) found " + atomic.cas(5, 6) + ", swap(9) replaced "
        + atomic.swap(9) + ", now " + atomic.get());

    long address = Memory.allocateMemory(16);
    Memory.setLong(address, 0x0102030405060708L);
    System.out.println("memory long at address, byte-swapped: 0x"
        + Long.toHexString(Memory.bswap(Memory.getLong(address))));
    Memory.freeMemory(address);

    Constructor<Unsafe> constructor = Unsafe.class.getDeclaredConstructor();
    constructor.setAccessible(true);
    Unsafe unsafe = constructor.newInstance();
    Point point = new Point();
    // Writing through the offset of y changes point.y itself, so 77 is printed.
    unsafe.putLong(point, unsafe.objectFieldOffset(Point.class.getDeclaredField("y")), 77);
    System.out.println("unsafe put y = " + point.y + ", long[] index scale "
        + unsafe.arrayIndexScale(long[].class));

    int[] numbers = {1, 2, 3, 4, 5, 6};
    ArrayCopy.copy(numbers, 0, numbers, 2, 4);
    System.out.println("arraycopy within one array: " + Arrays.toString(numbers));

    char[] chars = new char[10];
    // new char[10] starts as all '\0', so the replace shows each slot the fill left alone as a
    // dot.
    Memset.set('*', chars, 1, 8);
    System.out.println("memset: [" + new String(chars).replace('\0', '.') + "]");

    Point allocated = (Point) Allocator.allocObject(Point.class);
    long[] array = (long[]) Allocator.allocArray(long[].class, 3);
    System.out.println("allocated " + allocated.getClass().getSimpleName() + " x=" + allocated.x
        + " and long[" + array.length + "]");

    // The read end of a fresh pipe is registered under id 7, then one byte is written to the write
    // end so epollWait has one ready descriptor to report, carrying 7 as its id.
    int[] pipe = new int[2];
    Libc.LIB.pipe(pipe);
    EPoll epoll = new EPoll();
    EPollEventBuffer events = EPollEventBuffer.allocEventBuffer(2);
    epoll.epollAdd(pipe[0], 7);
    Libc.LIB.write(pipe[1], new byte[] {1}, 1);
    System.out.println("epoll: " + epoll.epollWait(events, 1000) + " ready, id "
        + events.getID(0));
    EPollEventBuffer.freeEventBuffer(events);

    File root = Files.createTempDirectory("shared").toFile();
    File dir = new File(root, "cache-1");
    dir.mkdir();
    new File(dir, "classes.jsa").createNewFile();
    System.out.println("shared file: "
        + FileUtils.findSharedFile(root.getPath(), "cache-", "classes.jsa"));

    // stringNew takes an offset and a count, so "hello" from 1 for 3 gives "ell"; é encoded as
    // UTF-8 is two bytes, printed signed as [-61, -87].
    System.out.println("access: " + Access.lang().stringNew("hello".toCharArray(), 1, 3)
        + ", encoded " + Arrays.toString(Access.lang().stringCodingDefaultEncode("UTF-8",
        "\u00e9".toCharArray(), 0, 1)));
  }
}
