/*
 * Checks FastPerformanceCounter's return values step by step, and that concurrent updates lose
 * nothing.
 */
package jrockit.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FastPerformanceCounterTest {

  @Test
  void operationsReturnTheValueBeforeOrAfter() {
    FastPerformanceCounter c = new FastPerformanceCounter("requests", 10);
    assertEquals("requests", c.getName());
    // Trace from 10: getAndSet returns 10 and leaves 20; the increment and decrement move it 20 to
    // 21 to 20; add 5 gives 25; then 26, 25 and 22.
    assertEquals(10, c.getAndSet(20));
    assertEquals(20, c.getAndIncrement());
    assertEquals(21, c.getAndDecrement());
    assertEquals(20, c.getAndAdd(5));
    assertEquals(26, c.incrementAndGet());
    assertEquals(25, c.decrementAndGet());
    assertEquals(22, c.addAndGet(-3));
    c.set(Long.MAX_VALUE);
    // Overflow wraps like plain long arithmetic.
    assertEquals(Long.MIN_VALUE, c.incrementAndGet());
  }

  @Test
  void concurrentIncrementsAddUpExactly() throws InterruptedException {
    FastPerformanceCounter c = new FastPerformanceCounter("hits", 0);
    List<Thread> threads = new ArrayList<>();
    for (int t = 0; t < 4; t++) {
      threads.add(new Thread(() -> {
        for (int i = 0; i < 50_000; i++) {
          c.incrementAndGet();
          c.getAndAdd(2);
        }
      }));
    }
    threads.forEach(Thread::start);
    for (Thread t : threads) {
      t.join();
    }
    // Each iteration adds 1 + 2 = 3, so four threads of 50,000 iterations give 600,000.
    assertEquals(4 * 50_000 * 3, c.get());
  }
}
