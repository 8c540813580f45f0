/*
 * Stand-in for the VM's epoll natives of jrockit.ext.epoll.EPoll (see README): Linux's real
 * system calls through JNA. The event record is laid out as Reflect.offset(3584), (3585) and
 * (3586) say. A failing call throws IOException naming the call and the system's error text.
 */
package stubs.jrockit.ext.epoll;

import java.io.IOException;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import stubs.jrockit.vm.Reflect;

public final class EPoll {

  /** The C library's calls that epoll needs. */
  public interface C extends Library {
    C LIB = Native.load("c", C.class);

    int epoll_create1(int flags);

    int epoll_ctl(int epfd, int op, int fd, Pointer event);

    int epoll_wait(int epfd, Pointer events, int maxevents, int timeout);

    int close(int fd);

    String strerror(int errnum);
  }

  private EPoll() {
  }

  private static int check(String call, int result) throws IOException {
    if (result < 0) {
      throw new IOException(call + ": " + C.LIB.strerror(Native.getLastError()));
    }
    return result;
  }

  public static int epollCreate() throws IOException {
    return check("epoll_create1", C.LIB.epoll_create1(0));
  }

  public static void epollDestroy(int epfd) {
    C.LIB.close(epfd);
  }

  public static int epollWait0(int fd, long buffer, int size, int timeout) throws IOException {
    return check("epoll_wait", C.LIB.epoll_wait(fd, new Pointer(buffer), size, timeout));
  }

  public static int epollCtl0(int epfd, int op, int fd, int id, int events) throws IOException {
    Memory event = new Memory(Reflect.offset(3584));
    event.clear();
    event.setInt(Reflect.offset(3585), events);
    event.setInt(Reflect.offset(3586), id);
    return check("epoll_ctl", C.LIB.epoll_ctl(epfd, op, fd, event));
  }
}
