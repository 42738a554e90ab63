package com.galvitor.baseutils.utils;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.SocketAddr;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Util {

  /**
   * Parses "host:port" or "[v6 address]:port". Returns null when there is no port, the port is
   * not valid or the host does not resolve.
   */
  public static SocketAddr parseSocket(String sockAddr) {
    if (sockAddr == null) {
      return null;
    }
    int delim = sockAddr.lastIndexOf(':');
    if (delim <= 0) {
      return null;
    }
    String host = sockAddr.substring(0, delim).replaceAll("\\[|\\]", "");
    int port;
    try {
      port = Integer.parseInt(sockAddr.substring(delim + 1));
    } catch (NumberFormatException e) {
      return null;
    }
    if (host.isEmpty() || !isValidPort(port)) {
      return null;
    }
    SocketAddr addr = new SocketAddr(host, port);
    return addr.isIpValid() ? addr : null;
  }

  public static boolean isValidPort(int port) {
    return port > 0 && port <= 65535;
  }

  public static String exceptionToString(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * The dotted form of an IPv4 address held big-endian in an int, the inverse of IpAddr.toInt().
   */
  public static String intToIp(int addr) {
    return ((addr >>> 24) & 0xff) + "." + ((addr >>> 16) & 0xff) + "."
        + ((addr >>> 8) & 0xff) + "." + (addr & 0xff);
  }

  public static byte[] intToByteArray(int value) {
    return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8),
        (byte) value};
  }
}
