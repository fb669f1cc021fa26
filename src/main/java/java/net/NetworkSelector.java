package java.net;

import java.security.AccessController;

import sun.security.action.GetBooleanAction;

/**
 * Tells the RDMA socket classes whether debug tracing is on.
 */
class NetworkSelector {

  // Read once at class load; true only when com.ibm.net.rdma.debug is "true"
  private static final boolean debugOn = AccessController.doPrivileged(new GetBooleanAction("com.ibm.net.rdma.debug")).booleanValue();

  /**
   * Returns the value read at class load, so setting the property later changes nothing.
   */
  static boolean isDebugOn() {
    return debugOn;
  }
}
