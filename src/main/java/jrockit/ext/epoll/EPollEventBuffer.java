/*
 * Owns a block of native memory holding an array of epoll event records. EPoll.epollWait fills it,
 * and getID and getEvent read it back. The block is freed at most once, by freeEventBuffer or by
 * finalize.
 */
package jrockit.ext.epoll;

import jrockit.vm.Memory;
import jrockit.vm.Reflect;

public final class EPollEventBuffer {

  /**
   * Native address of the block, read directly by EPoll; 0 once freed.
   */
  long buffer;
  int nElems;

  // Record size and field offsets of the native event struct are looked up by id
  private EPollEventBuffer( int nElems ) {

    this.nElems = nElems;
    buffer = Memory.allocateMemory( nElems *  Reflect.offset( 3584 ) );
  }

  public int getID( int index ) {
    // Reads record index at index times the record size plus the id field's offset. index must
    // stay below the count that epollWait returned.
    return Memory.getInt( buffer,  Reflect.offset( 3584 )*index +
			  Reflect.offset( 3586 ) );
  }

  public int getEvent( int index ) {
    return Memory.getInt( buffer,  Reflect.offset( 3584 )*index +
			  Reflect.offset( 3585 ) );
  }

  public int getSize() {
    return nElems;
  }

  public static EPollEventBuffer allocEventBuffer( int size ) {
    return new EPollEventBuffer(size);
  }

  public static void freeEventBuffer( EPollEventBuffer eventBuffer ) {
    synchronized (eventBuffer) {
      // Zeroing the address under the lock turns a second free, whether from a caller or from
      // finalize, into a no-op.
      if( eventBuffer.buffer != 0 ) {
	Memory.freeMemory( eventBuffer.buffer );
	eventBuffer.buffer = 0;
      }
    }
  }

  protected void finalize() {
    if( buffer != 0 )
      freeEventBuffer( this );
  }



}
