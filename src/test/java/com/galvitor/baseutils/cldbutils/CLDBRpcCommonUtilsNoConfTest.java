/*
 * Runs CLDBRpcCommonUtils against a home with no conf dir. There it falls back to a default
 * cluster on the local machine. The test also round-trips IpAddr, SocketAddr and IpPort through
 * the Common and Security proto messages, using one IPv4 and one IPv6 address, including a stored
 * host name.
 */
package com.galvitor.baseutils.cldbutils;

import static org.junit.jupiter.api.Assertions.*;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpPort;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.SocketAddr;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CLDBRpcCommonUtilsNoConfTest {

  static CLDBRpcCommonUtils u;

  @BeforeAll
  static void homeWithoutConf() throws Exception {
    // Set before getInstance, so the instance is built from this empty home.
    System.setProperty("mapr.home.dir", Files.createTempDirectory("home").toString());
    u = CLDBRpcCommonUtils.getInstance();
  }

  @Test
  void withNoConfTheLocalCldbsAreUsed() {
    assertEquals("default", u.getDefaultClusterName());
    List<IpPort> cldbs = u.getDefaultClusterIpPort();
    assertEquals(1, cldbs.size());
    // One IpPort holding both loopback addresses, IPv4 first and then IPv6, on port 7222.
    assertEquals("CLDB Ips: 127.0.0.1-0:0:0:0:0:0:0:1-, Port: 7222", cldbs.get(0).toString());
  }

  @Test
  void addressesConvert() {
    IpAddr v4 = new IpAddr("192.168.1.20");
    IpAddr v6 = new IpAddr("fe80::1");
    assertEquals(0xc0a80114, (int) v4.toInt());
    assertEquals("192.168.1.20:7", v4.getSockAddr(7));
    // IPv6 is printed in full form and bracketed before the port.
    assertEquals("[fe80:0:0:0:0:0:0:1]:7", v6.getSockAddr(7));

    Common.IPAddress ia4 = new SocketAddr(v4, 7222).toIPAddress();
    assertEquals(0xc0a80114, ia4.getHost());
    assertEquals("192.168.1.20:7222", new SocketAddr(ia4).toString());
    // Set so that the round trip below shows the name survives the IPAddress message.
    v6.setHostName("six");
    Common.IPAddress ia6 = v6.toIPAddress();
    IpAddr back6 = new IpAddr();
    back6.copyFrom(ia6);
    assertEquals(v6, back6);
    assertEquals("six", back6.getHostName());

    Security.IpAddrMsg m6 = v6.toIpAddrMsg();
    // The IPv6 message carries the 16 raw address bytes.
    assertEquals(16, m6.getIpv6().getAddr().size());
    IpAddr fromMsg = new IpAddr();
    fromMsg.copyFrom(m6);
    assertEquals(v6, fromMsg);
    assertEquals(0xc0a80114, v4.toIpAddrMsg().getIpv4().getAddr());

    IpPort both = new IpPort(List.of(v4, v6), 5181);
    Common.IPPort p = both.toIPPort();
    // toIPPort splits the addresses: IPv4 goes into the int hosts list and IPv6 into the host
    // address messages.
    assertEquals(List.of(0xc0a80114), p.getHostsList());
    assertEquals(List.of(m6), p.getHostIpAddrsList());
    // A SocketAddr built from that IPPort takes the IPv6 address, not the IPv4 one in hosts.
    assertEquals("[fe80:0:0:0:0:0:0:1]:5181", new SocketAddr(p).toString());
    IpAddr first = new IpAddr();
    // An IPPort with only an int host still yields the IPv4 address.
    first.copyFrom(Common.IPPort.newBuilder().addHosts(v4.toInt()).build());
    assertEquals(v4, first);
  }
}
