/*
 * Implements AtomicInt with plain Java locking: every method synchronizes on the instance, so each
 * operation is atomic with respect to all the others.
 */
package jrockit.memory;

class PureAtomicIntImpl extends AtomicInt {

  PureAtomicIntImpl(final int initialValue) {
    super(initialValue);
  }

  public synchronized int cas(final int oldValue, final int newValue) {
    // Returns oldValue on success and the differing current value otherwise. For example, holding
    // 3, cas(3, 4) returns 3 and stores 4; a following cas(3, 5) returns 4 and changes nothing.
    if (value == oldValue) {
      value = newValue;
      return oldValue;
    } else {
      return value;
    }
  }

  public synchronized int swap(final int value) {
    final int previous = this.value;
    this.value = value;
    return previous;
  }

  public synchronized int get() {
    return value;
  }

  public synchronized void set(final int value) {
    this.value = value;
  }

  public synchronized void clear() {
    this.value = 0;
  }
}
