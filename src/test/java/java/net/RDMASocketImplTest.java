/*
 * Drives RDMASocketImpl over loopback in the order a host calls it: create, bind, listen, connect,
 * accept, then streams, options, shutdown and close. Static helpers build a listening server and a
 * connected client and accepted pair, read an exact byte count, and capture standard output. Each
 * test checks addresses, ports, exception types and messages, and whether the native data pointer
 * is zero after a failure or a close. RDMASettingsTest imports these helpers statically.
 */
package java.net;

import static java.net.SocketOptions.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

/**
 * The jobs of RDMASocketImpl over the RDMA stand-in, called as a host calls them. Runs with
 * com.ibm.net.rdma.nativeForkCompatibility=true and no other setting.
 */
public class RDMASocketImplTest {

  /**
   * Every socket in these tests binds and connects on this address.
   */
  static final InetAddress lo = InetAddress.getLoopbackAddress();

  /**
   * Unlike Runnable, a Step may throw checked exceptions, so connect and IOException-throwing
   * lambdas fit.
   */
  interface Step {
    void run() throws Exception;
  }

  // What the step prints on System.out
  static String printed(Step step) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer as soon as it is written.
    System.setOut(new PrintStream(b, true));
    try {
      step.run();
    } finally {
      System.setOut(out);
    }
    return b.toString();
  }

  static RDMASocketImpl server() throws IOException {
    RDMASocketImpl s = new RDMASocketImpl(null, false, 64);
    s.create(true);
    // Port 0 lets the system pick a free port, which callers read back through getLocalPort.
    s.bind(lo, 0);
    s.listen(50);
    return s;
  }

  // A connected pair: { client, accepted }
  static RDMASocketImpl[] pair(boolean zeroCopy, int threshold) throws IOException {
    RDMASocketImpl server = server();
    RDMASocketImpl client = new RDMASocketImpl(null, zeroCopy, threshold);
    RDMASocketImpl accepted = new RDMASocketImpl(null, zeroCopy, threshold);
    client.create(true);
    // Connect completes through the listen backlog, so it can come before accept on a single
    // thread.
    client.connect(lo, server.getLocalPort());
    server.accept(accepted);
    // Only the listener is closed; the two connected sockets stay open.
    server.close();
    return new RDMASocketImpl[] { client, accepted };
  }

  static byte[] read(RDMASocketImpl s, int len) throws IOException {
    byte[] b = new byte[len];
    InputStream in = s.getInputStream();
    // A read may return fewer bytes than asked for, so the loop advances the offset: for len 4
    // with reads of 1 and then 3, off goes 0, 1, 4. A result of 0 or -1 fails the assertion.
    for (int off = 0, n; off < len; off += n)
      assertTrue((n = in.read(b, off, len - off)) > 0);
    return b;
  }

  @Test
  public void createRefusesDatagramSockets() throws Exception {
    RDMASocketImpl s = new RDMASocketImpl(null, false, 64);
    assertThrows(UnsupportedOperationException.class, () -> s.create(false));
    // A refused create(false) must leave no descriptor behind.
    assertNull(s.getFileDescriptor());
    s.create(true);
    assertNotEquals(0, s.getSocketDataPtr());
  }

  @Test
  public void connectReportsBothEnds() throws Exception {
    RDMASocketImpl server = server();
    RDMASocketImpl client = new RDMASocketImpl(null, false, 64);
    RDMASocketImpl accepted = new RDMASocketImpl(null, false, 64);
    client.create(true);
    // A timeout of -1 is reported on standard output but does not stop the connect; the accept
    // below still succeeds.
    String out = printed(() -> client.connect(new InetSocketAddress(lo, server.getLocalPort()), -1));
    assertTrue(out, out.startsWith("JSORW:NET:") && out.contains("Invalid timeout parameter '-1'"));
    server.accept(accepted);
    assertEquals(lo, client.getInetAddress());
    assertEquals(server.getLocalPort(), client.getPort());
    // The client's local port is the remote port seen by the accepted end.
    assertEquals(accepted.getPort(), client.getLocalPort());
  }

  @Test(timeout = 10000)
  public void failedConnectFreesTheNativeData() throws Exception {
    RDMASocketImpl server = server();
    // Once closed, nothing listens on that port, so the connect below is refused.
    server.close();
    RDMASocketImpl refused = new RDMASocketImpl(null, false, 64);
    refused.create(true);
    assertEquals("Connection refused", assertThrows(IOException.class, () -> refused.connect(lo, server.getLocalPort())).getMessage());
    assertEquals(0, refused.getSocketDataPtr());
    // A listener whose backlog is full lets the connect time out
    RDMASocketImpl full = server();
    // Listening again with backlog 0; first is never accepted, so it occupies the queue and late
    // gets no room.
    full.listen(0);
    RDMASocketImpl first = new RDMASocketImpl(null, false, 64), late = new RDMASocketImpl(null, false, 64);
    first.create(true);
    first.connect(lo, full.getLocalPort());
    late.create(true);
    assertThrows(SocketTimeoutException.class, () -> late.connect(new InetSocketAddress(lo, full.getLocalPort()), 200));
    assertEquals(0, late.getSocketDataPtr());
  }

  @Test(timeout = 10000)
  public void acceptCarriesTheClientAndTimesOut() throws Exception {
    RDMASocketImpl[] p = pair(false, 64);
    assertEquals(lo, p[1].getInetAddress());
    assertEquals(p[0].getLocalPort(), p[1].getPort());
    RDMASocketImpl server = server();
    // No client is pending, so accept must give up after 100 ms.
    server.setOption(SO_TIMEOUT, 100);
    assertThrows(SocketTimeoutException.class, () -> server.accept(new RDMASocketImpl(null, false, 64)));
  }

  @Test(timeout = 10000)
  public void takesOverAnOldImplementation() throws Exception {
    // The host hands the old implementation's descriptor on: it is the plain socket
    PlainSocketImpl oldServer = new PlainSocketImpl(false), oldClient = new PlainSocketImpl(false);
    oldServer.create(true);
    // The timeout is set only on the old server, yet the RDMA server's accept below times out, so
    // the setting carries over.
    oldServer.setOption(SO_TIMEOUT, 100);
    RDMASocketImpl server = new RDMASocketImpl(oldServer, false, 64);
    // The descriptor is assigned by hand before bind, as a host does, so the RDMA implementation
    // works on the old one's socket.
    server.fd = oldServer.getFileDescriptor();
    server.bind(lo, 0);
    server.listen(50);
    assertThrows(SocketTimeoutException.class, () -> server.accept(new RDMASocketImpl(null, false, 64)));
    oldClient.create(true);
    RDMASocketImpl client = new RDMASocketImpl(oldClient, false, 64), accepted = new RDMASocketImpl(null, false, 64);
    client.fd = oldClient.getFileDescriptor();
    client.connect(lo, server.getLocalPort());
    server.accept(accepted);
    client.getOutputStream().write('x');
    assertEquals('x', read(accepted, 1)[0]);
  }

  @Test
  public void forkCompatibleConnectMakesAPlainConnectFirst() throws Exception {
    try (ServerSocket tcp = new ServerSocket(0, 50, lo)) {
      // The timeout keeps the accept below from hanging the test if the plain connect never
      // arrived.
      tcp.setSoTimeout(2000);
      RDMASocketImpl client = new RDMASocketImpl(null, false, 64);
      client.create(true);
      // Only TCP listens there: the plain connect gets through, the RDMA one is refused
      assertThrows(IOException.class, () -> client.connect(lo, tcp.getLocalPort()));
      tcp.accept().close();
    }
  }

  @Test(timeout = 20000)
  public void streamsCarryTheBytes() throws Exception {
    RDMASocketImpl[] p = pair(false, 64);
    OutputStream out = p[0].getOutputStream();
    InputStream in = p[1].getInputStream();
    // write(int) sends only the low eight bits, so 0x1FF is read back as 0xFF.
    out.write(0x1FF);
    out.write("ab".getBytes());
    // Offset 1 and length 2 of "xcdx" send "cd", so the reader sees "abcd".
    out.write("xcdx".getBytes(), 1, 2);
    assertEquals(0xFF, in.read());
    assertEquals("abcd", new String(read(p[1], 4)));
    byte[] b = new byte[4];
    // A zero-length read returns 0 at once.
    assertEquals(0, in.read(b, 0, 0));
    // Offset 2 plus length 3 runs past the 4-byte array.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> in.read(b, 2, 3));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> out.write(b, -1, 2));
    p[0].close();
    // After the peer closes, every read reports end of stream, not only the first.
    assertEquals(-1, in.read(b));
    assertEquals(-1, in.read(b));
    // Zero copy with a 1 KB threshold
    RDMASocketImpl[] z = pair(true, 1);
    // 300 KB is far above the 1 KB threshold; the fixed seed makes the data the same on each run.
    byte[] big = new byte[300 * 1024];
    new Random(7).nextBytes(big);
    // The writer runs on its own thread so the reader drains while the write is in progress; the
    // write's exception is dropped, so a loss shows up as a failed comparison or a timeout.
    new Thread(() -> {
      try {
        z[0].getOutputStream().write(big);
      } catch (IOException e) {
      }
    }).start();
    assertArrayEquals(big, read(z[1], big.length));
  }

  @Test
  public void shutdownAndCloseRefuseTheStreams() throws Exception {
    RDMASocketImpl[] p = pair(false, 64);
    // Half close: the peer reads end of stream and this end refuses a new output stream, while the
    // other direction keeps working.
    p[0].shutdownOutput();
    assertEquals(-1, p[1].getInputStream().read());
    assertThrows(IOException.class, p[0]::getOutputStream);
    p[1].getOutputStream().write('y');
    assertEquals('y', read(p[0], 1)[0]);
    p[0].shutdownInput();
    assertThrows(IOException.class, p[0]::getInputStream);
    p[1].close();
    // Close frees the native data; the second close below must not throw.
    assertEquals(0, p[1].getSocketDataPtr());
    assertThrows(IOException.class, p[1]::getInputStream);
    assertThrows(IOException.class, p[1]::getOutputStream);
    p[1].close();
  }

  @Test
  public void optionsAreSetAndReadBack() throws Exception {
    RDMASocketImpl s = pair(false, 64)[0];
    // Each boolean option is switched on and off and read back after each change.
    for (int opt : new int[] { TCP_NODELAY, SO_REUSEADDR, SO_KEEPALIVE, SO_OOBINLINE }) {
      s.setOption(opt, true);
      assertEquals(Boolean.TRUE, s.getOption(opt));
      s.setOption(opt, false);
      assertEquals(Boolean.FALSE, s.getOption(opt));
    }
    s.setOption(SO_LINGER, 7);
    assertEquals(7, s.getOption(SO_LINGER));
    // An integer SO_LINGER reads back as that integer; false reads back as Boolean.FALSE.
    s.setOption(SO_LINGER, false);
    assertEquals(Boolean.FALSE, s.getOption(SO_LINGER));
    s.setOption(SO_SNDBUF, 65536);
    s.setOption(SO_RCVBUF, 65536);
    // The system may round buffer sizes up, so only a lower bound is checked.
    assertTrue((Integer)s.getOption(SO_SNDBUF) >= 65536 && (Integer)s.getOption(SO_RCVBUF) >= 65536);
    assertEquals(lo, s.getOption(SO_BINDADDR));
    s.setOption(IP_TOS, 0x10);
    // The setter accepts IP_TOS, and the test expects -1 from the low-level getter.
    assertEquals(-1, s.socketGetOption(IP_TOS, null));
  }

  @Test
  public void availableAndUrgentData() throws Exception {
    RDMASocketImpl[] p = pair(false, 64);
    // With OOBINLINE on the receiver, the urgent byte arrives in the normal stream after "ab".
    p[1].setOption(SO_OOBINLINE, true);
    p[0].getOutputStream().write("ab".getBytes());
    assertEquals(2, p[1].available());
    p[0].sendUrgentData('!');
    assertEquals("ab!", new String(read(p[1], 3)));
  }

  @Test
  public void connectionResetIsReportedAndStays() throws Exception {
    // The peer closes with a byte unread: first a read, then a write sees the reset
    for (boolean write : new boolean[] { false, true }) {
      // Each round uses a fresh pair, so the reset seen in the second round does not come from the
      // first.
      RDMASocketImpl[] p = pair(false, 64);
      p[1].getOutputStream().write('z');
      // p[0] closes with 'z' still unread, which resets the connection for p[1].
      p[0].close();
      if (write)
        assertEquals("RDMA Connection reset", assertThrows(SocketException.class, () -> p[1].getOutputStream().write('w')).getMessage());
      // The reset is reported again on a second read, not just once.
      for (int i = 0; i < 2; i++)
        assertEquals("RDMA Connection reset", assertThrows(SocketException.class, () -> p[1].getInputStream().read()).getMessage());
    }
  }
}
