/*
 * Keeps a long counter whose updates are made atomic by compare-and-swap on its own value field,
 * using a raw field offset looked up once when the class loads. get and set read and write the
 * volatile field directly. Every read-modify-write method loops: read the value, ask Memory.cas to
 * replace it, and retry until cas reports it found the value that was read. The getAndX methods
 * return the value before the change, and the XAndGet methods return the value after it.
 */
package jrockit.ext;

import com.bea.jvm.PerformanceCounter;

import jrockit.vm.Memory;
import jrockit.vm.Reflect;

public final class FastPerformanceCounter extends PerformanceCounter {

  // offset of the value field, used for the cas loops below
  private static int offset;

  static {
    try {
      // If the value field cannot be found, the class fails to load with an Error instead of
      // running cas against a bad offset.
      offset = (int) Reflect.getFieldOffset( FastPerformanceCounter.class.getDeclaredField("value") );
    } catch( Exception e) {
      throw new Error(e);
    }
  }

  private final String name;
  /**
   * Volatile, so get sees the latest value stored by set or by a successful cas in another thread.
   */
  private volatile long value;

  public FastPerformanceCounter(String name, long initialValue) {
    this.name = name;
    this.value = initialValue;
  }

  public final String getName() {
    return name;
  }

  public final long get() {
    return value;
  }

  public final void set(long v) {
    value = v;
  }

  public final long getAndSet(long v) {

    while(true) {

      final long oldvalue = get();
      // cas returns the value it found at offset. A match with oldvalue means the swap happened;
      // otherwise another thread changed the value in between, and the loop reads again.
      final long v2 = Memory.cas(this, offset, oldvalue, v);

      if (v2 == oldvalue)
	return oldvalue;
    }

  }

  public final long getAndIncrement() {
    while(true) {

      final long oldvalue = get();
      // Example: with value 5 this returns 5 and leaves 6. At Long.MAX_VALUE the addition wraps to
      // Long.MIN_VALUE under Java long arithmetic.
      final long v = Memory.cas(this, offset, oldvalue, (oldvalue+1));

      if (v == oldvalue)
	return oldvalue;
    }
  }

  public final long getAndDecrement() {
    while(true) {

      final long oldvalue = get();
      final long v = Memory.cas(this, offset, oldvalue, (oldvalue-1));

      if (v == oldvalue)
	return oldvalue;
    }
  }


  public final long getAndAdd(long delta) {
    while(true) {

      final long oldvalue = get();
      final long v = Memory.cas(this, offset, oldvalue, (oldvalue+delta));

      if (v == oldvalue)
	return oldvalue;
    }
  }


  public final long incrementAndGet() {
    while(true) {

      final long oldvalue = get();
      final long v = oldvalue+1;
      final long v2 = Memory.cas(this, offset, oldvalue, v);

      // Returns the computed v rather than a fresh read, so the result is exactly what this thread
      // stored (6 after starting from 5), even if another thread has since changed it.
      if (v2 == oldvalue)
	return v;
    }
  }

  public final long decrementAndGet() {
    while(true) {

      final long oldvalue = get();
      final long v = oldvalue-1;
      final long v2 = Memory.cas(this, offset, oldvalue, v);

      if (v2 == oldvalue)
	return v;
    }
  }

 public final long addAndGet(long delta) {
    while(true) {

      final long oldvalue = get();
      final long v = oldvalue+delta;
      final long v2 = Memory.cas(this, offset, oldvalue, v);

      if (v2 == oldvalue)
	return v;
    }
  }




}
