/*
 * Exercises CLDBRpcCommonUtils against live servers. start picks loopback ports and writes
 * mapr-clusters.conf with plain, failing-over, secure and malformed entries. It then starts
 * StandInCluster servers on those ports, and only after that creates the instance. The tests cover
 * conf parsing, zk connect lookups through the isCLDBMaster request, skipping a dead CLDB, the
 * ticket a secure cluster needs, cluster group and external server bookkeeping, and binding flags
 * and source ports. All tests share one instance and one home, so anything a test adds or removes
 * stays for later tests.
 */
package com.galvitor.baseutils.cldbutils;

import static org.junit.jupiter.api.Assertions.*;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpPort;
import com.galvitor.fs.cldb.proto.CLDBProto.*;
import com.galvitor.fs.proto.Common.IPType;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.security.JNISecurity;
import com.galvitor.stubs.StandInCluster;
import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs against stand-in CLDBs: main (p0, zk0, lists the group members m1 and m2) and a
 * cluster with an internal CLDB p1 and an external one p2 (zk1).
 */
class CLDBRpcCommonUtilsTest {

  /**
   * Program and procedure numbers of the isCLDBMaster call that every request here sends.
   */
  static final int CLDB = MapRProgramId.CldbProgramId.getNumber(), MASTER = CLDBProg.IsCLDBMasterProc.getNumber();
  /**
   * An empty request; the servers answer it with their zk connect string and a status.
   */
  static final isCLDBMasterRequest REQ = isCLDBMasterRequest.getDefaultInstance();
  static Path home;
  static int p0, p1, p2;
  static CLDBRpcCommonUtils u;

  /**
   * Returns a port that was free a moment ago; the socket is closed before the number is used.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  @BeforeAll
  static void start() throws Exception {
    p0 = freePort();
    p1 = freePort();
    p2 = freePort();
    // No server is ever started on this port, so fo's first CLDB can't be reached.
    int dead = freePort();
    home = Files.createTempDirectory("home");
    Files.createDirectories(home.resolve("conf"));
    String l = "127.0.0.1:";
    // The lines are: a # line naming p1; main, the default cluster; fo with dead then p0; c1 (p1),
    // c2 (p2), c3 (p1 and p2); sec marked secure=true; and multi. multi has three ;-separated
    // addresses and a second host whose port isn't a number.
    Files.writeString(home.resolve("conf/mapr-clusters.conf"), String.join("\n",
        "#c " + l + p1, "main " + l + p0, "fo " + l + dead + " " + l + p0, "c1 " + l + p1,
        "c2 " + l + p2, "c3 " + l + p1 + " " + l + p2, "sec " + l + p0 + " secure=true",
        "multi 127.0.0.9:70000;[::1]:" + p0 + ";" + l + p0 + " 127.0.0.2:abc"));
    // Set before getInstance, so the instance reads this home's conf.
    System.setProperty("mapr.home.dir", home.toString());
    // The p0 server answers with zk0:2181 and lists group members m1, with p1 and p2, and m2, with
    // an empty field then p2.
    new StandInCluster("--port", "" + p0, "--zk", "zk0:2181",
        "--member", "m1;" + l + p1 + ";" + l + p2 + ";true", "--member", "m2;;" + l + p2 + ";false");
    // p1 and p2 serve the same cluster with zk1:5181, each reporting p1 as internal and p2 as
    // external.
    for (int p : new int[] {p1, p2}) {
      new StandInCluster("--port", "" + p, "--zk", "zk1:5181",
          "--internal", l + p1, "--external", l + p2);
    }
    u = CLDBRpcCommonUtils.getInstance();
  }

  static String zk(byte[] reply) throws Exception {
    return isCLDBMasterResponse.parseFrom(reply).getZkconnect();
  }

  @Test
  void clustersConf() {
    assertFalse(u.isValidClusterName("nope")); // reloads the conf
    assertEquals("main", u.getDefaultClusterName());
    assertTrue(u.getClusterMap().keySet()
        .containsAll(List.of("main", "fo", "c1", "c2", "c3", "sec", "multi")));
    List<IpPort> multi = u.getClusterMap().get("multi");
    // bad port skipped, [v6] unbracketed, a port that isn't a number gives 7222
    assertEquals("CLDB Ips: 0:0:0:0:0:0:0:1-127.0.0.1-, Port: " + p0, multi.get(0).toString());
    assertEquals("CLDB Ips: 127.0.0.2-, Port: 7222", multi.get(1).toString());
    assertEquals(2, multi.size());
    // The host map is keyed by the address without its brackets.
    assertEquals("multi", u.getHostMap().get("::1"));
    // sec is secure because of secure=true on its line; main's line has no such setting.
    assertTrue(JNISecurity.IsSecurityEnabled("sec"));
    assertFalse(JNISecurity.IsSecurityEnabled("main"));
    // Switching twice keeps the last name, and reset returns to the default cluster.
    u.setCurrentClusterName("c2");
    u.setCurrentClusterName("c1");
    assertEquals("c1", u.getCurrentClusterName());
    u.resetCurrentClusterName();
    assertEquals("main", u.getCurrentClusterName());
    assertThrows(IllegalArgumentException.class, () -> u.setCurrentClusterName("nope"));
  }

  @Test
  void zkConnect() throws Exception {
    // With no argument the default cluster main is used, and its CLDB on p0 reports zk0:2181.
    assertEquals("zk0:2181", u.getZkConnect());
    // c2 lists only p2, which reports zk1:5181.
    assertEquals("zk1:5181", u.getZkConnect("c2"));
    // An unknown cluster gives null here. sendRequest instead returns a serialized response with
    // status 133, not null.
    assertNull(u.getZkConnect("nope"));
    byte[] reply = u.sendRequest("nope", CLDB, MASTER, REQ, isCLDBMasterResponse.class);
    assertEquals(133, isCLDBMasterResponse.parseFrom(reply).getStatus());
  }

  @Test
  void deadCldbIsDroppedAndTheNextAnswers() {
    // fo lists dead first, yet the lookup returns p0's zk string, and dead is then gone from fo's
    // list.
    assertEquals("zk0:2181", u.getZkConnect("fo"));
    List<IpPort> fo = u.getClusterMap().get("fo");
    assertEquals(1, fo.size());
    assertEquals(p0, fo.get(0).getPort());
  }

  @Test
  void secureClusterNeedsATicket() throws Exception {
    // Without a ticket file the secure cluster gets no answer and is dropped from the cluster map.
    assertNull(u.getZkConnect("sec"));
    assertFalse(u.getClusterMap().containsKey("sec"));
    TicketAndKey t = TicketAndKey.newBuilder().setEncryptedTicket(ByteString.copyFromUtf8("t"))
        .build();
    // Each line is the cluster name, a space, then the Base64 of a serialized TicketAndKey whose
    // encrypted ticket is the UTF-8 bytes of "t".
    Files.writeString(home.resolve("conf/maprserverticket"),
        "sec " + Base64.getEncoder().encodeToString(t.toByteArray()) + "\n");
    // Written after getInstance, so the file is read at lookup time, not only at startup.
    assertEquals("zk0:2181", u.getZkConnect("sec"));
    assertTrue(new MapRLoginHttpsClient().hasGoodServerKey("sec"));
  }

  @Test
  void clusterGroup() throws Exception {
    // Two confs, one for each --member given to the p0 server.
    List<ClusterGroupConf> confs = CLDBRpcCommonUtils.fetchClusterGroupConfs();
    assertEquals(2, confs.size());
    // m1 is already a valid name before any addClusterGroupConf call.
    assertTrue(u.isValidClusterName("m1"));
    assertTrue(new MapRLoginHttpsClient().hasGoodClusterKey("m1"));
    for (ClusterGroupConf c : confs) {
      // Each add of a name not yet in the group returns null.
      assertNull(u.addClusterGroupConf(c));
    }
    assertEquals(2, u.getClusterGroupSize());
    assertEquals(2, u.getClusterGroupConfs().size());
    assertEquals("m1", u.getPrimaryClusterName());
    assertEquals(confs.get(1), u.getClusterGroupConf("m2"));
    // m2 lists only p2, so the request is answered with zk1:5181.
    assertEquals("zk1:5181", zk(u.sendCGRequest("m2", CLDB, MASTER, REQ,
        isCLDBMasterResponse.class, ServerKeyType.ServerKey, 0)));
    // Removal returns the stored conf, after which requests to m2 give null.
    assertEquals(confs.get(1), u.removeClusterGroupConf("m2"));
    assertNull(u.sendCGRequest("m2", CLDB, MASTER, REQ, isCLDBMasterResponse.class,
        ServerKeyType.ServerKey, 0));
    // Clearing the group also clears the primary name.
    u.clearClusterGroupMap();
    assertEquals(0, u.getClusterGroupSize());
    assertNull(u.getPrimaryClusterName());
  }

  @Test
  void externalServers() {
    ExternalNfsServer nfs = ExternalNfsServer.newBuilder().setName("nfs").setIps("10.0.0.1,10.0.0.2")
        .build();
    ExternalServer s3 = ExternalServer.newBuilder()
        .setExtS3(ExternalS3Server.newBuilder().setName("s3")).build();
    assertNull(u.addExternalServer(ExternalServer.newBuilder().setExtNfs(nfs).build()));
    assertNull(u.addExternalServer(s3));
    // An ExternalServer with neither kind set is accepted too and also returns null.
    assertNull(u.addExternalServer(ExternalServer.getDefaultInstance()));
    // Each server answers only to its own kind's check.
    assertTrue(u.isNFSExternalServer("nfs") && u.isS3ExternalServer("s3"));
    assertFalse(u.isS3ExternalServer("nfs") || u.isNFSExternalServer("s3"));
    // Added servers are members and unknown names aren't; s3 stops being one after removal below.
    assertTrue(u.isGnsMember("nfs"));
    assertFalse(u.isGnsMember("x"));
    ExternalNfsServer exports = nfs.toBuilder().setIps("10.0.0.2").setSize(9).addExports("/a")
        .build();
    assertFalse(u.updateExternalNFSExports(exports.toBuilder().setIps("10.0.0.3").build()));
    assertFalse(u.updateExternalNFSExports(exports.toBuilder().setName("s3").build()));
    assertTrue(u.updateExternalNFSExports(exports));
    ExternalNfsServer stored = u.getExternalServer("nfs").getExtNfs();
    assertEquals(List.of("/a"), stored.getExportsList());
    // Only the exports and the size come from the update; the stored ips string stays as first
    // added.
    assertEquals("10.0.0.1,10.0.0.2", stored.getIps());
    assertEquals(9, stored.getSize());
    assertEquals(s3, u.removeExternalServer("s3"));
    assertFalse(u.isGnsMember("s3"));
  }

  @Test
  void ipTypeFlagsAndBindings() throws Exception {
    // c1 lists only p1, which the servers report as internal, c2 only p2 (external), and c3 both.
    assertEquals(IPType.INTERNAL_ONLY, u.getIPTypeForCluster("c1"));
    assertEquals(IPType.EXTERNAL_ONLY, u.getIPTypeForCluster("c2"));
    assertEquals(IPType.INTERNAL_EXTERNAL_BOTH, u.getIPTypeForCluster("c3"));
    // Expected flags per cluster and boolean: main 0x9, c2 0xA, c3 0xB. c3 with false adds 0x20,
    // giving 0x2B.
    assertEquals(0x9, u.getFlagsForBinding("main", true));
    assertEquals(0xA, u.getFlagsForBinding("c2", true));
    assertEquals(0xB, u.getFlagsForBinding("c3", true));
    assertEquals(0x2B, u.getFlagsForBinding("c3", false));
    // One nonzero binding for each of c3's two CLDBs, and the two differ.
    long[] bindings = u.getCldbBindings("c3");
    assertEquals(2, bindings.length);
    assertTrue(bindings[0] != 0 && bindings[1] != 0 && bindings[0] != bindings[1]);
    // the source port is used: a free one answers, one held by a listener can't be bound
    assertEquals("zk1:5181", zk(u.sendRequest("c1", CLDB, MASTER, REQ,
        isCLDBMasterResponse.class, ServerKeyType.ServerKey, freePort())));
    // try-with-resources keeps the listener on the port through the request and closes it
    // afterwards.
    try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      assertNull(u.sendRequest("c1", CLDB, MASTER, REQ, isCLDBMasterResponse.class,
          ServerKeyType.ServerKey, held.getLocalPort()));
    }
  }
}
