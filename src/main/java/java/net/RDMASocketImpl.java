package java.net;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;

import sun.security.action.GetBooleanAction;
import sun.security.action.GetPropertyAction;

/**
 * Socket implementation that carries its traffic over RDMA through native
 * calls, with optional TCP/IP fallback for accepted connections.
 */
class RDMASocketImpl extends PlainSocketImpl {

  static {
	// This socket is deprecated and soon be removed.
    System.err.println("Warning: RDMA/JSOR is deprecated and will be removed in a future release");
    // Native protocol setup runs once at class load, before the properties are read and before any
    // instance can reach a native method.
    initProtoRDMA();

    String str = AccessController.doPrivileged(new GetPropertyAction("com.ibm.net.rdma.tcpFallback"));
    // Fallback is off unless the property is set; Boolean.parseBoolean is true only for "true" in
    // any letter case.
    tcpFallback = ((str != null) ? Boolean.parseBoolean(str) : false);

    int fallbackTime = RDMASocketImpl.DFLT_TCP_FALLBACK_WAIT_TIME;

    // The wait time is in milliseconds and is clamped to 20..10000. For example "5" becomes 20,
    // "50000" becomes 10000, and a non-number such as "abc" becomes the default of 100.
    str = AccessController.doPrivileged(new GetPropertyAction("com.ibm.net.rdma.tcpFallbackWaitTime"));
    if (str != null) {
      try {
        fallbackTime = Integer.parseInt(str);
        if (fallbackTime < RDMASocketImpl.MIN_TCP_FALLBACK_WAIT_TIME) {
          System.out.printf("JSORW:NET: Invalid tcp fallback wait time \'%d\' - defaulting to %d milliseconds%n",fallbackTime,RDMASocketImpl.MIN_TCP_FALLBACK_WAIT_TIME);
          fallbackTime = RDMASocketImpl.MIN_TCP_FALLBACK_WAIT_TIME;
        } else if (fallbackTime > RDMASocketImpl.MAX_TCP_FALLBACK_WAIT_TIME) {
          System.out.printf("JSORW:NET: Invalid tcp fallback wait time \'%d\' - defaulting to %d milliseconds%n",fallbackTime,RDMASocketImpl.MAX_TCP_FALLBACK_WAIT_TIME);
          fallbackTime = RDMASocketImpl.MAX_TCP_FALLBACK_WAIT_TIME;
        }
      } catch (NumberFormatException e) {
        System.out.println("JSORW:NET: Invalid \"com.ibm.net.rdma.tcpFallbackWaitTime\" property value ("+e.getMessage()+"): defaulting to "+RDMASocketImpl.DFLT_TCP_FALLBACK_WAIT_TIME+" milliseconds");
        fallbackTime = RDMASocketImpl.DFLT_TCP_FALLBACK_WAIT_TIME;
      }
    }

    // Assigned once here so the static final field is set on every path, including the parse
    // failure.
    tcpFallbackWaitTime = fallbackTime;

    str = AccessController.doPrivileged(new GetPropertyAction("com.ibm.net.rdma.nativeForkCompatibility"));
    nativeForkCompatibility = ((str != null) ? Boolean.parseBoolean(str) : false);

    // GetBooleanAction yields true only when the property equals "true". The two stream classes
    // read the same property on their own, so all three agree on whether the lock is used.
    safeSocketOps = AccessController.doPrivileged(new GetBooleanAction("com.ibm.net.rdma.threadSafeSocketOperations")).booleanValue();

  }

  static native void initProtoRDMA();
  native long socketCreateRDMA(FileDescriptor fd) throws IOException;
  native void socketConnectRDMA(InetAddress address, int port, long socketDataPtr, int timeout) throws IOException;
  native void socketBindRDMA(InetAddress address, int localport, long socketDataPtr) throws IOException;
  native void socketListenRDMA(int count, long socketDataPtr) throws IOException;
  native long socketAcceptRDMA(SocketImpl s,long socketDataPtr,int timeout) throws IOException;
  native void socketCloseRDMA(boolean rundown, long socketDataPtr) throws IOException;
  native void socketShutdownRDMA(int howto, long socketDataPtr) throws IOException;
  native void socketSendUrgentDataRDMA(int data, long socketDataPtr) throws IOException;
  native void socketSetOptionRDMA(int opt, boolean on, Object value, long socketDataPtr) throws SocketException;
  native int socketGetOptionRDMA(int opt, Object iaContainerObj, long socketDataPtr) throws SocketException;
  native int socketAvailableRDMA(long socketDataPtr) throws IOException;

  /**
   * created is set only after the native allocation returns. If socketCreateRDMA throws, created
   * stays false and a later connect or bind tries again.
   */
  private void socketCreatePrivate(FileDescriptor fd) throws IOException {
    // Allocate native data structures used for RDMA processing
    socketDataPtr = socketCreateRDMA(fd);
    // Indicate we are the creator
    created = true;
    // For debug purposes only
    if (NetworkSelector.isDebugOn()) {
      System.out.printf("JSORI:NET:%X: RDMA socket created%n",hashCode());
    }
  }

  // The old implementation token (may be null)
  private final SocketImpl oldImpl;

  // =================================================================================
  // Construction
  // =================================================================================
  RDMASocketImpl(SocketImpl oldImp, boolean zeroCopy, int zeroCopyThreshold) {
    super(false);
    // Save info
    oldImpl = oldImp;
    zCopy = zeroCopy;
    zCopyThreshold = zeroCopyThreshold;
  }

  // =================================================================================
  // Overrides
  // =================================================================================
  protected void create(boolean stream) throws IOException {
    // Datagram sockets are rejected before super.create, so no plain socket is allocated for them.
    if (!stream) throw new UnsupportedOperationException("Must be a stream socket for RDMA!");
    super.create(stream);
  }

  /**
   * Without fallback, closed means the native pointer is zero. A deferred close leaves the pointer
   * set, so the socket still reports open until a full close.
   */
  public boolean isClosedOrPending() {
    if (tcpFallbackInPlace)
      return super.isClosedOrPending();
    return socketDataPtr == 0;
  }

  protected synchronized InputStream getInputStream() throws IOException {
    if (tcpFallbackInPlace)
      return super.getInputStream();
    if (isClosedOrPending())
      throw new IOException("RDMA Socket Closed");
    if (inputShut())
      throw new IOException("RDMA Socket input is shutdown");
    // The stream is created on first use and cached, so every later call returns the same
    // instance.
    if (socketInputStream == null) {
      socketInputStream = new RDMASocketInputStream(this);
      if (NetworkSelector.isDebugOn()) {
        System.out.printf("JSORI:NET:%X: RDMA socket input stream created%n",hashCode());
      }
    }
    return socketInputStream;
  }

  protected synchronized OutputStream getOutputStream() throws IOException {
    if (tcpFallbackInPlace)
      return super.getOutputStream();
    if (isClosedOrPending())
      throw new IOException("RDMA Socket Closed");
    if (outputShut())
      throw new IOException("RDMA Socket output is shutdown");
    if (socketOutputStream == null) {
      socketOutputStream = new RDMASocketOutputStream(this);
      if (NetworkSelector.isDebugOn()) {
        System.out.printf("JSORI:NET:%X: RDMA socket output stream created%n",hashCode());
      }
    }
    return socketOutputStream;
  }

  // No processing for this for RDMA
  void processNRException(InetAddress address, int port, int status) {
    return;
  }

  void socketCreate(boolean isServer) throws IOException {
    super.socketCreate(isServer);
    // The plain socket is created first, then the native RDMA structures with a null descriptor.
    socketCreatePrivate(null);
  }

  void socketConnect(InetAddress address, int port, int timeout) throws IOException {
    // A socket built around an old implementation has no native structures yet; they are created
    // here from the old implementation's descriptor.
    if (!created && oldImpl != null)
      socketCreatePrivate(oldImpl.getFileDescriptor());
    // Any failure of the plain connect is ignored.
    if (nativeForkCompatibility && !tcpFallback) {
      try {
        super.socketConnect(address,port,timeout);
      } catch (Exception e) {
      }
    }
    try {
      int t = 0;
      // Zero means an infinite wait. A negative timeout is reported and treated as zero; a
      // positive one passes through unchanged.
      if (timeout < 0) {
        System.out.printf("JSORW:NET:%X: Invalid timeout parameter '%d' - defaulting to zero (infinite timeout)%n",hashCode(),timeout);
        t = 0;
      } else if (timeout > 0) {
        t = timeout;
      }
      // RDMA handles this one for us
      socketConnectRDMA(address, port, socketDataPtr, t);
      if (NetworkSelector.isDebugOn()) {
        System.out.printf("JSORI:NET:%X: RDMA connection established to %s:%d%n",hashCode(), address, port);
      }
    } catch (Exception e) {
      // Be sure to clean up on a failure; no cleanup otherwise
      socketCloseRDMA(false,socketDataPtr);
      socketDataPtr = 0;
      if (e instanceof SocketTimeoutException)
        throw new SocketTimeoutException(e.getMessage());
      throw new IOException(e.getMessage());
    }
  }

  void socketBind(InetAddress address, int port) throws IOException {
    if (!created && oldImpl != null)
      socketCreatePrivate(oldImpl.getFileDescriptor());
    // We call the 'super' method in case for fallback purposes
    super.socketBind(address,port);
    // RDMA bind
    socketBindRDMA(address, port, socketDataPtr);
    if (NetworkSelector.isDebugOn()) {
      System.out.printf("JSORI:NET:%X: RDMA socket bound to %s:%d%n",hashCode(), address, port);
    }
  }

  void socketListen(int count) throws IOException {
    // The plain listen happens only with fallback, so that a TCP accept after an RDMA timeout has
    // a listening socket to use.
    if (tcpFallback)
      super.socketListen(count);
    // RDMA will tell us whether or not the listen succeeds.  Exception otherwise
    socketListenRDMA(count, socketDataPtr);
    if (NetworkSelector.isDebugOn()) {
      System.out.printf("JSORI:NET:%X: RDMA socket now in listening mode%n",hashCode());
    }
  }

  void socketAccept(SocketImpl s) throws IOException {
    long acceptedPtr = 0;
    // Do some sanity checking
    if (!(s instanceof RDMASocketImpl)) return;
    try {
      int t = getTimeout();
      // Use the old implementation's timeout if none is set here
      if (t == 0 && oldImpl != null)
        t = ((PlainSocketImpl)oldImpl).getTimeout();
      // With tcp fallback, the accept only waits for the fallback wait time
      if (tcpFallback)
        t = tcpFallbackWaitTime;
      else if (t <= 0)
        t = 0;
      // RDMA handles this one for us
      acceptedPtr = socketAcceptRDMA(s, socketDataPtr, t);
      if (NetworkSelector.isDebugOn()) {
        System.out.printf("JSORI:NET:%X: Accepted RDMA connection request on %X%n",hashCode(),s.hashCode());
      }
    } catch (Exception e) {
      // A timeout switches to tcp when fallback is enabled
      if (e instanceof SocketTimeoutException) {
        if (!tcpFallback)
          throw new SocketTimeoutException(e.getMessage());
        // The TCP accept uses the plain socket. If it throws, the exception propagates and
        // fallback mode is not set.
        super.socketAccept(s);
        ((RDMASocketImpl)s).setTcpFallbackInPlace(true);
      } else {
        throw new IOException(e.getMessage());
      }
    }
    // This is the new socket data pointer - either set or non-existent
    ((RDMASocketImpl)s).setSocketDataPtr(acceptedPtr);
  }

  void socketClose0(boolean useDeferredClose) throws IOException {
    // The lock is the one the streams hold around their native calls, so close cannot free the
    // native data while a read or write is using it.
    if (safeSocketOps) {
      synchronized (socketDataPtrLock) {
        socketCloseImpl(useDeferredClose);
      }
    } else {
      socketCloseImpl(useDeferredClose);
    }
  }

  private void socketCloseImpl(boolean useDeferredClose) throws IOException {
    // A zero pointer skips the native close, so repeated closes free the data only once. The plain
    // close below still runs every time.
    if (socketDataPtr != 0) {
      // RDMA handles this one for us
      // Sometimes multiple close operations occur.  We don't want to process things twice
      socketCloseRDMA(useDeferredClose, socketDataPtr);
      // Ok to leave things set if 'useDeferredClose' true
      if (!useDeferredClose) {
        socketDataPtr = 0;
        if (NetworkSelector.isDebugOn()) {
          System.out.printf("JSORI:NET:%X: RDMA socket closed%n",hashCode());
        }
      }
    }
    super.socketClose0(useDeferredClose);
  }

  void socketShutdown(int howto) throws IOException {
    if (safeSocketOps) {
      synchronized (socketDataPtrLock) {
        socketShutdownImpl(howto);
      }
    } else {
      socketShutdownImpl(howto);
    }
    // Remember the shut halves for the stream getters
    inputShut |= (howto != SHUT_WR);
    outputShut |= (howto != SHUT_RD);
  }

  private void socketShutdownImpl(int howto) throws IOException {
    if (tcpFallbackInPlace)
      super.socketShutdown(howto);
    else {
      // RDMA handles this one for us
      socketShutdownRDMA(howto, socketDataPtr);
      if (NetworkSelector.isDebugOn()) {
        // Any value other than SHUT_RD or SHUT_WR is logged as read/write.
        System.out.printf("JSORI:NET:%X: RDMA socket closed for %s%n",hashCode(),((howto == SHUT_RD) ? "read" : ((howto == SHUT_WR) ? "write" : "read/write")));
      }
    }
  }

  void socketSendUrgentData(int data) throws IOException {
    if (tcpFallbackInPlace)
      super.socketSendUrgentData(data);
    else {
      socketSendUrgentDataRDMA(data, socketDataPtr);
    }
  }

  protected int getLocalPort() {
    // tcp fallback issues
    if (tcpFallbackInPlace)
      return super.getLocalPort();
    if (NetworkSelector.isDebugOn()) {
      System.out.printf("JSORI:NET:%X: Retrieved RDMA socket local port %d%n",hashCode(),localport);
    }
    return localport;
  }

  protected int getPort() {
    // tcp fallback issues
    if (tcpFallbackInPlace)
      return super.getPort();
    if (NetworkSelector.isDebugOn()) {
      System.out.printf("JSORI:NET:%X: Retrieved RDMA socket remote port %d%n",hashCode(),port);
    }
    return port;
  }

  protected InetAddress getInetAddress() {
    // tcp fallback issues
    if (tcpFallbackInPlace)
      return super.getInetAddress();
    if (NetworkSelector.isDebugOn()) {
      System.out.printf("JSORI:NET:%X: Retrieved RDMA socket remote addr %s%n",hashCode(),address);
    }
    return address;
  }

  protected void socketSetOption(int opt, boolean on, Object value) throws SocketException {
    // tcp fallback issues
    if (tcpFallbackInPlace)
      super.socketSetOption(opt,on,value);
    else {
      // Of significance for RDMA
      switch (opt) {
        case TCP_NODELAY:
        case SO_REUSEADDR:
        case SO_KEEPALIVE:
        case SO_LINGER:
        case SO_SNDBUF:
        case SO_RCVBUF:
        case SO_OOBINLINE:
          socketSetOptionRDMA(opt, on, value, socketDataPtr);
          if (NetworkSelector.isDebugOn()) {
            System.out.printf("JSORI:NET:%X: RDMA socket option 0x%x set to %s%n",hashCode(),opt,on);
          }
          break;
      }
    }
  }

  int socketGetOption(int opt, Object iaContainerObj) throws SocketException {
    // Options not listed, and SO_BINDADDR on set, leave -1 as the result.
    int retval = -1;
    // tcp fallback issues
    if (tcpFallbackInPlace)
      retval = super.socketGetOption(opt,iaContainerObj);
    else {
      switch (opt) {
        case TCP_NODELAY:
        case SO_REUSEADDR:
        case SO_KEEPALIVE:
        case SO_BINDADDR:
        case SO_LINGER:
        case SO_SNDBUF:
        case SO_RCVBUF:
        case SO_OOBINLINE:
          retval = socketGetOptionRDMA(opt, iaContainerObj, socketDataPtr);
          if (NetworkSelector.isDebugOn()) {
            System.out.printf("JSORI:NET:%X: RDMA socket option 0x%x value %d%n",hashCode(),opt,retval);
          }
          break;
      }
    }
    return retval;
  }

  int socketAvailable() throws IOException {
    // tcp fallback issues
    if (tcpFallbackInPlace)
      return super.socketAvailable();
    return socketAvailableRDMA(socketDataPtr);
  }

  // =================================================================================
  // Reserved area
  // =================================================================================
  long getSocketDataPtr() {
    return socketDataPtr;
  }

  /**
   * Called by socketAccept on the accepted socket, with zero after a TCP fallback.
   */
  void setSocketDataPtr(long ptr) {
    socketDataPtr = ptr;
  }

  void setTcpFallbackInPlace(boolean useTcp) {
    tcpFallbackInPlace = useTcp;
    if (NetworkSelector.isDebugOn()) {
      System.out.printf("JSORI:NET:%X: TCP fallback mode in place for RDMA socket%n",hashCode());
    }
  }

  boolean isZeroCopy() {
    return zCopy;
  }

  int getZeroCopyThreshold() {
    return zCopyThreshold;
  }

  boolean inputShut() {
    return inputShut;
  }

  boolean outputShut() {
    return outputShut;
  }

  /**
   * Called by the streams when a read or write sees a reset; the input stream turns it into
   * setConnectionReset.
   */
  void setConnectionResetPending() {
    if (!isConnectionReset())
      connectionResetPending = true;
  }

  boolean isConnectionResetPending() {
    return connectionResetPending;
  }

  private RDMASocketInputStream socketInputStream = null;
  private RDMASocketOutputStream socketOutputStream = null;

  private long socketDataPtr = 0;

  /**
   * This lock is package visible because the stream classes synchronize on it.
   */
  Object socketDataPtrLock = new Object();

  // Has this socket been shut down for input or output?
  private boolean inputShut = false;
  private boolean outputShut = false;

  // Has a read or write seen a connection reset not yet reported?
  private volatile boolean connectionResetPending = false;

  // Were the native RDMA structures created by this socket?
  private boolean created = false;

  // Does this socket use zero copy transfers?
  private final boolean zCopy;

  // Zero copy threshold in KBytes (applies to this socket only)
  private final int zCopyThreshold;

  // =================================================================================
  // TCP/IP fallback processing
  // =================================================================================
  // Is TCP/IP fallback processing enabled?
  private static final boolean tcpFallback;
  /**
   * All three values are in milliseconds.
   */
  private static final int DFLT_TCP_FALLBACK_WAIT_TIME = 100;
  private static final int MIN_TCP_FALLBACK_WAIT_TIME = 20;
  private static final int MAX_TCP_FALLBACK_WAIT_TIME = 10000;
  // Only applies to 'accept'
  private static final int tcpFallbackWaitTime;
  // Set once an 'accept' has fallen back to TCP mode
  private boolean tcpFallbackInPlace = false;

  private static final String connTimedOutStr = "Connection timed out";
  private static final String acceptTimedOutStr = "Accept timed out";

  // Is the RDMA native library fork compatible?
  private static final boolean nativeForkCompatibility;

  // Should socket operations be guarded?
  private static boolean safeSocketOps;
}
