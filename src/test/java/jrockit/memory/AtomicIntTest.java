/*
 * Runs the same checks on both AtomicInt kinds, the native-swap one and the locking one, for
 * single-thread results and for lost updates under contention.
 */
package jrockit.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.IntFunction;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AtomicIntTest {

  private static IntFunction<AtomicInt> kind(boolean pure) {
    return pure ? AtomicInt::newPureAtomicInt : AtomicInt::newAtomicInt;
  }

  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void getSetClearCasAndSwap(boolean pure) {
    AtomicInt a = kind(pure).apply(7);
    assertEquals(7, a.get());
    // cas returns the value found: 7 matches and 9 is stored; the next cas expects 7 but finds 9,
    // so it returns 9 and stores nothing.
    assertEquals(7, a.cas(7, 9));
    assertEquals(9, a.get());
    assertEquals(9, a.cas(7, 11));
    assertEquals(9, a.get());
    assertEquals(9, a.swap(-4));
    assertEquals(-4, a.get());
    a.set(3);
    assertEquals(3, a.get());
    a.clear();
    assertEquals(0, a.get());
  }

  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void concurrentCasIncrementsAddUp(boolean pure) throws InterruptedException {
    AtomicInt a = kind(pure).apply(0);
    Thread[] threads = new Thread[4];
    for (int t = 0; t < threads.length; t++) {
      threads[t] = new Thread(() -> {
        for (int i = 0; i < 20_000; i++) {
          int v;
          do {
            // Retry until cas returns v, meaning no other thread changed the value in between.
            v = a.get();
          } while (a.cas(v, v + 1) != v);
        }
      });
      threads[t].start();
    }
    for (Thread t : threads) {
      t.join();
    }
    // 4 threads × 20,000 successful increments.
    assertEquals(80_000, a.get());
  }
}
