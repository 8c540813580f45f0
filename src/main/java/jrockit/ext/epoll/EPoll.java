/*
 * Wraps one Linux epoll instance. The constructor creates its descriptor through native code; the
 * control methods register, re-arm or drop watched descriptors, each tagged with a caller-chosen
 * id; and epollWait fills an EPollEventBuffer with ready events. The descriptor is released only
 * in finalize.
 */
package jrockit.ext.epoll;

import java.io.IOException;

public final class EPoll {

  /**
   * These operation and event values equal the Linux epoll constants of the same names, since they
   * go to native code unchanged.
   */
  public static final  int EPOLL_CTL_ADD  = 1;
  public static final  int EPOLL_CTL_DEL  = 2;
  public static final  int EPOLL_CTL_MOD  = 3;

  public static final  int EPOLL_EV_EPOLLIN = 1;
  public static final  int EPOLL_EV_EPOLLONESHOT = 1<<30;
  public static final  int EPOLL_EV_EPOLLET = 1<<31;

  /**
   * Descriptor of the epoll instance itself. In the methods below, the fd parameters name watched
   * descriptors and shadow this field, hence this.fd.
   */
  private int fd = -1;

  public EPoll() throws IOException {
    fd = epollCreate();
  }

  public void epollAdd(int fd, int id) throws IOException {
    epollCtl0(this.fd, EPOLL_CTL_ADD, fd, id, EPOLL_EV_EPOLLIN );
  }

  /**
   * With the oneshot flag, the descriptor reports one event and then stays disabled until
   * epollEnableOneshot re-arms it with a modify operation.
   */
  public void epollAddOneshot(int fd, int id) throws IOException {
    epollCtl0(this.fd, EPOLL_CTL_ADD, fd, id, EPOLL_EV_EPOLLIN | EPOLL_EV_EPOLLONESHOT );
  }

  public void epollEnableOneshot(int fd, int id) throws IOException {
    epollCtl0(this.fd, EPOLL_CTL_MOD, fd, id, EPOLL_EV_EPOLLIN | EPOLL_EV_EPOLLONESHOT );
  }

  public void epollRemove(int fd) throws IOException {
    epollCtl0(this.fd, EPOLL_CTL_DEL, fd, 0, 0);
  }

  public int epollWait(EPollEventBuffer buffer) throws IOException {
    // Passes -1 as the timeout, which epoll treats as waiting until an event arrives. Returns the
    // number of events written into the buffer.
    return epollWait0( this.fd, buffer.buffer, buffer.nElems, -1 );
  }

  public int epollWait(EPollEventBuffer buffer, int timeout) throws IOException {
    return epollWait0( this.fd, buffer.buffer, buffer.nElems, timeout );
  }
  protected void finalize() {
    epollDestroy(fd);
  }

  private native static int epollCreate() throws IOException;
  private native static void epollDestroy(int epfd);
  private native static int epollWait0(int fd, long buffer, int size, int timeout) throws IOException;
  private native static int epollCtl0(int epfd, int op, int fd, int id, int events) throws IOException;
}
