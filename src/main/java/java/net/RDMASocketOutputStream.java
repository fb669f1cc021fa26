package java.net;

import java.io.IOException;
import java.security.AccessController;

import sun.net.ConnectionResetException;
import sun.security.action.GetBooleanAction;

/**
 * This stream extends SocketOutputStream and sends its data over a
 * RDMA socket.
 */
class RDMASocketOutputStream extends SocketOutputStream {

  static {
    // This socket is deprecated and soon be removed.
    safeSocketOps = AccessController.doPrivileged(new GetBooleanAction("com.ibm.net.rdma.threadSafeSocketOperations")).booleanValue();
    System.err.println("Warning: RDMA/JSOR is deprecated and will be removed in a future release");
    init();
  }

  private static native void init();

  private native void socketWrite0(long socketDataPtr, byte b[], int off,int len) throws IOException;
  private native void socketWrite0Direct(long socketDataPtr, byte b[], int off,int len) throws IOException;

  // Used for single byte writes
  private byte temp[] = new byte[1];

  // Pointer to the socket object which created us
  private RDMASocketImpl impl = null;

  RDMASocketOutputStream(RDMASocketImpl impl) throws IOException {
    super(impl);
    this.impl = impl;
  }

  // Writes the bytes through the native RDMA calls.  An invalid range
  // throws unless the length is zero.
  private void socketWrite(byte b[], int off, int len) throws IOException {
    // Custom processing
    if (len <= 0 || off < 0 || len + off > b.length) {
      if (len == 0) {
        return;
      }
      throw new ArrayIndexOutOfBoundsException();
    }
    try {
      // Writes at or above the zero copy threshold use the direct native write
      if (impl.isZeroCopy() && len >= (impl.getZeroCopyThreshold() * 1024)) {
        if (safeSocketOps) {
          synchronized (impl.socketDataPtrLock) {
            // The pointer is checked inside the lock, so a concurrent close cannot free it before
            // the native write.
            if (impl.getSocketDataPtr() == 0) {
              throw new SocketException("RDMA socket closed");
            }
            socketWrite0Direct(impl.getSocketDataPtr(), b, off, len);
          }
        } else {
          socketWrite0Direct(impl.getSocketDataPtr(), b, off, len);
        }
      } else {
        if (safeSocketOps) {
          synchronized (impl.socketDataPtrLock) {
            if (impl.getSocketDataPtr() == 0) {
              throw new SocketException("RDMA socket closed");
            }
            socketWrite0(impl.getSocketDataPtr(), b, off, len);
          }
        } else {
          socketWrite0(impl.getSocketDataPtr(), b, off, len);
        }
      }
    } catch (SocketException e) {
      // Report a connection reset as such
      if (e instanceof ConnectionResetException) {
        impl.setConnectionResetPending();
        e = new SocketException("RDMA Connection reset");
      }
      if (impl.isClosedOrPending()) {
        throw new SocketException("RDMA Socket closed");
      }
      throw e;
    }
  }

  public void write(int b) throws IOException {
    // Only the low 8 bits are sent; for example 0x1FF sends 0xFF.
    temp[0] = (byte)b;
    socketWrite(temp,0,1);
  }

  public void write(byte b[]) throws IOException {
    socketWrite(b,0,b.length);
  }

  public void write(byte b[],int off,int len) throws IOException {
    socketWrite(b,off, len);
  }

  private static boolean safeSocketOps;

}
