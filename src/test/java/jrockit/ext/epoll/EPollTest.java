/*
 * Drives EPoll with real pipes through JNA: quiet pipes are not reported, readable ones come back
 * with their ids, removed and spent one-shot descriptors stay silent, and registering a closed
 * descriptor fails with IOException.
 */
package jrockit.ext.epoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.sun.jna.Library;
import com.sun.jna.Native;

class EPollTest {

  interface Libc extends Library {
    Libc LIB = Native.load("c", Libc.class);

    int pipe(int[] fds);

    int write(int fd, byte[] bytes, long count);

    int close(int fd);
  }

  /** A pipe with one byte waiting: its read end is readable. */
  private static int readablePipe() {
    int[] fds = new int[2];
    // pipe returns 0 on success; the byte is never read, so the read end stays readable for every
    // later wait.
    assertEquals(0, Libc.LIB.pipe(fds));
    Libc.LIB.write(fds[1], new byte[] {1}, 1);
    return fds[0];
  }

  @Test
  void readyDescriptorsAreReportedWithTheirIds() throws IOException {
    EPoll epoll = new EPoll();
    EPollEventBuffer buffer = EPollEventBuffer.allocEventBuffer(4);
    int[] idle = new int[2];
    Libc.LIB.pipe(idle);
    epoll.epollAdd(idle[0], 5);
    // Timeout 0 returns at once; the idle pipe has no data, so zero descriptors are ready.
    assertEquals(0, epoll.epollWait(buffer, 0), "nothing ready");

    int a = readablePipe();
    epoll.epollAdd(a, 7);
    assertEquals(1, epoll.epollWait(buffer));
    assertEquals(7, buffer.getID(0));
    assertTrue((buffer.getEvent(0) & EPoll.EPOLL_EV_EPOLLIN) != 0);

    int b = readablePipe();
    epoll.epollAdd(b, 9);
    // a's byte is still unread, so a is reported again alongside b: two ready.
    assertEquals(2, epoll.epollWait(buffer, 100));
    // Compared as a set because the order of ready events in the buffer is not fixed.
    assertEquals(Set.of(7, 9), Set.of(buffer.getID(0), buffer.getID(1)));

    epoll.epollRemove(a);
    epoll.epollRemove(b);
    assertEquals(0, epoll.epollWait(buffer, 0), "removed descriptors are not reported");

    int c = readablePipe();
    epoll.epollAddOneshot(c, 11);
    assertEquals(1, epoll.epollWait(buffer, 100));
    assertEquals(0, epoll.epollWait(buffer, 0), "a oneshot reports once");
    // Re-arming can change the id: the next event carries 12, not 11.
    epoll.epollEnableOneshot(c, 12);
    assertEquals(1, epoll.epollWait(buffer, 100));
    assertEquals(12, buffer.getID(0));

    EPollEventBuffer.freeEventBuffer(buffer);
    EPollEventBuffer.freeEventBuffer(buffer);
    Libc.LIB.close(c);
    IOException e = assertThrows(IOException.class, () -> epoll.epollAdd(c, 1));
    assertTrue(e.getMessage().startsWith("epoll_ctl: "), e.getMessage());
  }
}
