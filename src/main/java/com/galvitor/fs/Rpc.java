package com.galvitor.fs;

import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of the cluster RPC. A binding names the addresses of one server; a request goes
 * over TCP as int programId, int procId, int length and the message bytes, and the reply comes
 * back as int length and bytes. Each address of the binding is tried in turn.
 */
public class Rpc {

  private static final Logger LOG = LoggerFactory.getLogger(Rpc.class);

  private static final int CONNECT_TIMEOUT_MS = 3000;
  private static final int READ_TIMEOUT_MS = 30000;

  private static final AtomicLong nextBinding = new AtomicLong(1);
  private static final Map<Long, Binding> bindings = new ConcurrentHashMap<Long, Binding>();
  private static final Map<String, Long> bindingIds = new ConcurrentHashMap<String, Long>();

  private static class Binding {
    final byte[][] ips;
    final int port;
    final int srcPort;

    Binding(byte[][] ips, int port, int srcPort) {
      this.ips = ips;
      this.port = port;
      this.srcPort = srcPort;
    }
  }

  /**
   * Nothing listens on the client side, so this only reports the RPC layer as ready.
   */
  public static int initialize(int port, int numThreads, String clusterName) {
    return 0;
  }

  public static long createBindingForIps2(byte[][] ips, int port, String clusterName,
                                          int keyType, int flags) {
    return createBindingForIpsWithSrcPort2(ips, port, 0, clusterName, keyType, flags);
  }

  public static long createBindingForIpsWithSrcPort2(byte[][] ips, int port, int srcPort,
                                                     String clusterName, int keyType, int flags) {
    // the same addresses and ports get the same binding, so bindings don't pile up per request
    return bindingIds.computeIfAbsent(Arrays.deepToString(ips) + ":" + port + ":" + srcPort, k -> {
      long id = nextBinding.getAndIncrement();
      bindings.put(id, new Binding(ips, port, srcPort));
      return id;
    });
  }

  /**
   * The reply of the first address that answers, or null when none does.
   */
  public static byte[] sendRequest(long binding, int programId, int procId, MessageLite request) {
    Binding b = bindings.get(binding);
    if (b == null) {
      LOG.error("Unknown binding " + binding);
      return null;
    }
    byte[] payload = request.toByteArray();
    for (byte[] ip : b.ips) {
      if (ip == null || ip.length == 0) {
        continue;
      }
      try (Socket socket = new Socket()) {
        if (b.srcPort > 0) {
          socket.setReuseAddress(true);
          socket.bind(new InetSocketAddress(b.srcPort));
        }
        InetSocketAddress target = new InetSocketAddress(InetAddress.getByAddress(ip), b.port);
        socket.connect(target, CONNECT_TIMEOUT_MS);
        socket.setSoTimeout(READ_TIMEOUT_MS);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(programId);
        out.writeInt(procId);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        return reply;
      } catch (IOException e) {
        LOG.debug("RPC " + programId + "." + procId + " to port " + b.port + " failed: " + e);
      }
    }
    return null;
  }
}
