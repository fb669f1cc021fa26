/*
 * Loads RDMASocketImpl once while capturing standard output, so that the messages printed as the
 * settings are read can be checked later, and then tests the behaviour those settings switch on:
 * accept falling back to a plain TCP peer, streams refusing use after close, and debug tracing. It
 * reuses the static helpers and the loopback address from RDMASocketImplTest.
 */
package java.net;

import static java.net.RDMASocketImplTest.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that rest on the settings. Runs in a JVM of its own with tcpFallback=true,
 * tcpFallbackWaitTime=5, threadSafeSocketOperations=true and debug=true.
 */
public class RDMASettingsTest {

  static String loaded;

  /**
   * Class.forName initialises a class only once per class loader, so the messages appear only if
   * nothing in this JVM has loaded RDMASocketImpl before.
   */
  @BeforeClass
  public static void loadTheClasses() throws Exception {
    // The settings are read, and reported, when the classes load
    loaded = printed(() -> Class.forName("java.net.RDMASocketImpl"));
  }

  @Test(timeout = 10000)
  public void acceptFallsBackToTcp() throws Exception {
    // The configured wait time of 5 is rejected at load, and the message reports the 20
    // millisecond value used instead.
    assertTrue(loaded, loaded.contains("JSORW:NET: Invalid tcp fallback wait time '5' - defaulting to 20 milliseconds"));
    RDMASocketImpl server = server();
    RDMASocketImpl accepted = new RDMASocketImpl(null, false, 64);
    // A plain java.net.Socket connects to the RDMA listener; accept must still succeed and fill in
    // the TCP client's port as the accepted socket's remote port.
    try (Socket tcp = new Socket(lo, server.getLocalPort())) {
      server.accept(accepted);
      assertEquals(tcp.getLocalPort(), accepted.getPort());
      tcp.getOutputStream().write('t');
      InputStream in = accepted.getInputStream();
      // The accepted connection runs over TCP, so its stream must not be the RDMA input stream
      // class.
      assertFalse(in instanceof RDMASocketInputStream);
      assertEquals('t', in.read());
      accepted.getOutputStream().write('u');
      assertEquals('u', tcp.getInputStream().read());
    }
  }

  @Test
  public void readAfterCloseIsRefusedUnderTheLock() throws Exception {
    RDMASocketImpl client = pair(false, 64)[0];
    InputStream in = client.getInputStream();
    OutputStream out = client.getOutputStream();
    client.close();
    // The streams were fetched before close, yet every read and write through them must now fail;
    // the read carries this exact message.
    assertEquals("RDMA socket closed", assertThrows(SocketException.class, () -> in.read(new byte[1])).getMessage());
    assertThrows(SocketException.class, () -> out.write(1));
  }

  @Test
  public void debugTracesTheSocket() throws Exception {
    // Each step runs with debug on, so each one should leave a trace line in the captured output.
    String out = printed(() -> {
      RDMASocketImpl[] p = pair(false, 64);
      p[0].setOption(SocketOptions.TCP_NODELAY, true);
      p[0].getOption(SocketOptions.TCP_NODELAY);
      p[0].getLocalPort();
      p[0].shutdownOutput();
      p[0].close();
    });
    // "option 0x1" is the value of SocketOptions.TCP_NODELAY as it appears in the set and get
    // traces.
    for (String line : new String[] { "RDMA socket created", "RDMA socket bound to", "now in listening mode", "RDMA connection established",
        "Accepted RDMA connection request", "option 0x1 set to true", "option 0x1 value 1", "local port", "closed for write", "RDMA socket closed" })
      assertTrue(line, out.contains(line));
  }
}
