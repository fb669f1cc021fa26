package java.net;

import java.io.IOException;
import java.security.AccessController;

import sun.net.ConnectionResetException;
import sun.security.action.GetBooleanAction;

/**
 * This stream extends SocketInputStream and gets data over a RDMA socket.
 */
class RDMASocketInputStream extends SocketInputStream {

  static {
    // This socket is deprecated and soon be removed.
    safeSocketOps = AccessController.doPrivileged(new GetBooleanAction("com.ibm.net.rdma.threadSafeSocketOperations")).booleanValue();
    System.err.println("Warning: RDMA/JSOR is deprecated and will be removed in a future release");
    init();
  }

  private static native void init();

  // Native method to get data from the native socket buffer.  The first
  // socketDataPtr param is the key to a RDMA socket data structure.
  private native int socketRead0(long socketDataPtr,byte b[],int off,int len,int timeout) throws IOException;

  // Native method to get data directly for zero copy reads.  The first
  // socketDataPtr param is the key to a RDMA socket data structure.
  private native int socketRead0Direct(long socketDataPtr,byte b[],int off,int len,int timeout) throws IOException;

  // Pointer to the socket object which created us.
  private RDMASocketImpl impl = null;

  // Have we reached end of file yet?
  private boolean eof;

  RDMASocketInputStream(RDMASocketImpl impl) throws IOException {
    super(impl);
    this.impl = impl;
  }

  // Custom read processing
  int read(byte b[],int off,int len,int timeout) throws IOException {
    if (eof)
      return -1;
    // Did the connection get reset?
    if (impl.isConnectionReset()) {
      throw new SocketException("RDMA Connection reset");
    }

    // A zero length returns 0 before the array is touched, so even a null array or a negative
    // offset gives 0. A negative length throws.
    if (len <= 0 || off < 0 || len + off > b.length) {
      if (len == 0) {
        return 0;
      }
      throw new ArrayIndexOutOfBoundsException();
    }

    int n = -1;
    try {
      // Blocking native read with a timeout parameter.
      // Reads at or above the zero copy threshold use the direct native read.
      if (impl.isZeroCopy() && len >= (impl.getZeroCopyThreshold() * 1024)) {
        if (safeSocketOps) {
          synchronized (impl.socketDataPtrLock) {
            // The pointer is checked inside the lock, so a concurrent close cannot free it between
            // the check and the native call.
            if (impl.getSocketDataPtr() == 0) {
              throw new SocketException("RDMA socket closed");
            }
            n = socketRead0Direct(impl.getSocketDataPtr(),b,off,len,timeout);
          }
        } else {
          n = socketRead0Direct(impl.getSocketDataPtr(),b,off,len,timeout);
        }
      } else {
        if (safeSocketOps) {
          synchronized (impl.socketDataPtrLock) {
            if (impl.getSocketDataPtr() == 0) {
              throw new SocketException("RDMA socket closed");
            }
            n = socketRead0(impl.getSocketDataPtr(),b,off,len,timeout);
          }
        } else {
          n = socketRead0(impl.getSocketDataPtr(),b,off,len,timeout);
        }
      }
    } catch (ConnectionResetException e1) {
      // The reset is recorded and n stays -1, so the checks below throw it as a reset.
      impl.setConnectionResetPending();
    }
    if (n > 0) {
      return n;
    }
    // Did we close our end?
    if (impl.isClosedOrPending()) {
      throw new SocketException("RDMA Socket closed");
    }
    // Did the connection get reset?
    if (impl.isConnectionResetPending()) {
      impl.setConnectionReset();
    }
    if (impl.isConnectionReset()) {
      throw new SocketException("RDMA Connection reset");
    }
    // End of file is sticky: later reads return -1 without calling native code.
    eof = true;
    return -1;
  }

  private static boolean safeSocketOps;
}
