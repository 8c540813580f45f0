/*
 * Implements AtomicInt's cas and swap as VM atomic operations on this object's own memory at a
 * fixed offset.
 */
package jrockit.memory;

import jrockit.vm.Memory;

class AtomicIntImpl extends AtomicInt {

  /**
   * The value is taken to sit directly after the object header, so its offset equals the base
   * object size.
   */
  private static final int offset = Memory.baseObjectSize();

  AtomicIntImpl(final int value) {
    super(value);
  }

  public int cas(final int oldValue, final int newValue) {
    return Memory.cas(this, offset, oldValue, newValue);
  }

  public int swap(final int value) {
    return Memory.swap(this, offset, value);
  }

}
