/*
 * Stand-in for the VM's start-up and its binding of natives (see README): a Java agent whose
 * premain installs Binder, then sets the static fields that the VM owns before project code reads
 * them.
 */
package stubs;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

import jrockit.vm.Memory;

public final class Agent {

  /** The stand-in's allocation parameters; the README lists them. */
  public static final int TLA_SIZE = 64 * 1024;

  private Agent() {
  }

  public static void premain(String args, Instrumentation inst) throws Exception {
    inst.addTransformer(new Binder());
    Memory.BYTES_OBJECTREF = Heap.UNSAFE.arrayIndexScale(Object[].class);
    setAllocator("LARGE_OBJECT_LIMIT", TLA_SIZE / 4);
    setAllocator("CHUNK_SIZE", 4096);
    setAllocator("CLEAR_TYPE", 1); // Allocator.CLEAR_CHUNKS
    setAllocator("USE_PREFETCHING", false);
    setAllocator("PREFETCH_SIZE", 64);
    setAllocator("PREFETCH_DISTANCE", 256);
    setAllocator("REDO_SOME_PREFETCHING", false);
  }

  private static void setAllocator(String name, Object value) throws Exception {
    Field f = Class.forName("jrockit.vm.Allocator").getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }
}
