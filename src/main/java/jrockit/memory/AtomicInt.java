package jrockit.memory;

/**
 * An int that can be compared and swapped atomically. value must stay the only instance field:
 * AtomicIntImpl reaches it at the offset right after the object header.
 */
public abstract class AtomicInt {

  /**
   * Volatile, so get and set see other threads' writes without a lock.
   */
  volatile int value;

  /**
   * The constructor is package-private, so callers outside this package get instances only from
   * newAtomicInt or newPureAtomicInt.
   */
  AtomicInt(final int value) {
    this.value = value;
  }

  /**
   * Returns the value found; it equals oldValue when newValue was stored.
   */
  public abstract int cas(final int oldValue, final int newValue);

  /**
   * Returns the value replaced.
   */
  public abstract int swap(final int value);

  public int get() {
    return value;
  }

  public void set(final int value) {
    this.value = value;
  }

  public void clear() {
    this.value = 0;
  }

  /**
   * One that swaps through the native compare-and-swap.
   */
  public static AtomicInt newAtomicInt(final int value) {
    // Both factories take the starting value, and both kinds pass the same tests.
    return new AtomicIntImpl(value);
  }

  /**
   * One that swaps by locking.
   */
  public static AtomicInt newPureAtomicInt(final int value) {
    return new PureAtomicIntImpl(value);
  }
}
