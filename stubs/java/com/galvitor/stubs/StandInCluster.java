/*
 * Stand-in for the cluster servers that can't be had here (the CLDB and the table service). It
 * answers the project's RPC framing (int programId, int procId, int length, bytes; reply: int
 * length, bytes) on one port, from what it was started with. A request it doesn't serve gets no
 * answer: the connection is closed.
 */
package com.galvitor.stubs;

import com.galvitor.fs.proto.Common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInCluster implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(StandInCluster.class);

  /** One program's procedures: the reply bytes, or null for no answer. */
  public interface Service {
    byte[] handle(int procId, byte[] request) throws Exception;
  }

  private final ServerSocket server;
  private final Map<Integer, Service> services = new HashMap<>();

  /**
   * Options are "--name value" pairs; a name may repeat. See CldbService and TableService for the
   * names each reads.
   */
  public StandInCluster(String... args) throws IOException {
    Map<String, List<String>> options = parse(args);
    int port = Integer.parseInt(first(options, "port", "0"));
    // Binds to the loopback address only, so only clients on this host can reach it, unlike the
    // cluster servers it stands in for, which clients on other hosts reach over the network.
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    services.put(Common.MapRProgramId.CldbProgramId.getNumber(), new CldbService(options));
    services.put(Common.MapRProgramId.TableProgramId.getNumber(), new TableService(options));
    Thread acceptor = new Thread(this::serve, "stand-in-cluster-" + getPort());
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  static Map<String, List<String>> parse(String[] args) {
    Map<String, List<String>> options = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (!args[i].startsWith("--")) {
        throw new IllegalArgumentException("expected --name value, got " + args[i]);
      }
      options.computeIfAbsent(args[i].substring(2), k -> new ArrayList<>()).add(args[i + 1]);
    }
    return options;
  }

  static String first(Map<String, List<String>> options, String name, String dflt) {
    List<String> values = options.get(name);
    return values == null ? dflt : values.get(0);
  }

  private void serve() {
    while (!server.isClosed()) {
      try {
        Socket socket = server.accept();
        Thread t = new Thread(() -> answer(socket));
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        // closed
      }
    }
  }

  private void answer(Socket socket) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      int programId = in.readInt();
      int procId = in.readInt();
      byte[] request = new byte[in.readInt()];
      in.readFully(request);
      Service service = services.get(programId);
      byte[] reply = service == null ? null : service.handle(procId, request);
      if (reply != null) {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeInt(reply.length);
        out.write(reply);
        out.flush();
      }
    } catch (EOFException e) {
      // the client went away
    } catch (Exception e) {
      LOG.error("stand-in cluster: a request failed", e);
    }
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  public static void main(String[] args) throws Exception {
    StandInCluster cluster = new StandInCluster(args);
    System.out.println("stand-in cluster listening on port " + cluster.getPort());
    Thread.currentThread().join();
  }
}
