/*
 * Abstract contract for a named long counter: plain get and set, plus get-then-change and
 * change-then-get forms of set, increment, decrement and add.
 */
package com.bea.jvm;

/**
 * A named long counter.
 */
public abstract class PerformanceCounter {

  public abstract String getName();

  public abstract long get();

  public abstract void set(long v);

  public abstract long getAndSet(long v);

  public abstract long getAndIncrement();

  public abstract long getAndDecrement();

  public abstract long getAndAdd(long delta);

  public abstract long incrementAndGet();

  public abstract long decrementAndGet();

  public abstract long addAndGet(long delta);
}
