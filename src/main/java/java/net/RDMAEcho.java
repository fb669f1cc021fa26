package java.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Example host for RDMASocketImpl: an echo server and its client. It does the part that the
 * JDK's own sockets did for this implementation: it creates the RDMA sockets and calls them.
 */
public class RDMAEcho {

  /**
   * The server echoes one connection at a time. The client needs at least one word after HOST and
   * PORT.
   */
  public static void main(String[] args) {
    // Zero copy and its threshold (KB) are the host's choice
    boolean zeroCopy = Boolean.getBoolean("com.ibm.net.rdma.zeroCopy");
    int threshold = Integer.getInteger("com.ibm.net.rdma.zeroCopyThreshold", 64);
    try {
      if (args.length == 2 && args[0].equals("server")) {
        RDMASocketImpl server = new RDMASocketImpl(null, zeroCopy, threshold);
        server.create(true);
        server.bind(InetAddress.anyLocalAddress(), Integer.parseInt(args[1]));
        server.listen(50);
        while (true) {
          RDMASocketImpl s = new RDMASocketImpl(null, zeroCopy, threshold);
          server.accept(s);
          System.out.println("accepted " + s.getInetAddress().getHostAddress() + ":" + s.getPort());
          // This blocks until the client's shutdownOutput gives end of stream. Only then is the
          // next connection accepted.
          s.getInputStream().transferTo(s.getOutputStream());
          s.close();
        }
      } else if (args.length > 3 && args[0].equals("client")) {
        RDMASocketImpl s = new RDMASocketImpl(null, zeroCopy, threshold);
        s.create(true);
        s.connect(args[1], Integer.parseInt(args[2]));
        s.getOutputStream().write(String.join(" ", Arrays.copyOfRange(args, 3, args.length)).getBytes());
        // Shutting down output lets the server's transferTo reach end of stream and send the echo
        // back.
        s.shutdownOutput();
        // transferTo reads in a loop; readAllBytes would seek the descriptor
        ByteArrayOutputStream echo = new ByteArrayOutputStream();
        s.getInputStream().transferTo(echo);
        System.out.println("echo: " + echo);
        s.close();
      } else {
        System.err.println("usage: RDMAEcho server PORT | client HOST PORT WORD...");
        // Exit code 2 means bad usage, and 1 means an I/O failure.
        System.exit(2);
      }
    } catch (IOException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
