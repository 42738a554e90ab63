/*
 * Starts an in-process ZooKeeper server on a free loopback port with MaprZKAuthProvider
 * registered. It checks that a client presenting a ticket made with the server key is
 * authenticated as the ticket's uid, and that bad auth data is refused. Both system properties
 * must be set before the server starts, since the provider needs the key file. serverKey is
 * derived from the same bytes with Security.GetServerKey, so tickets built through ZkAuthExample's
 * ticket, secret and authData match what the provider checks.
 */
package com.galvitor.security.zookeeper.auth;

import static com.galvitor.examples.ZkAuthExample.authData;
import static com.galvitor.examples.ZkAuthExample.secret;
import static com.galvitor.examples.ZkAuthExample.ticket;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitor.fs.proto.Security.Key;
import com.galvitor.security.Security;
import com.google.protobuf.ByteString;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.ClientInfo;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MaprZKAuthProviderTest {

  static ServerCnxnFactory factory;
  static Key serverKey;

  @BeforeAll
  static void startZooKeeper() throws Exception {
    Path dir = Files.createTempDirectory("zk");
    // The literal is 32 bytes; the file stores it base64-encoded and GetServerKey receives the raw
    // bytes.
    byte[] cldbKey = "a cldb key of thirty-two bytes!!".getBytes();
    Files.writeString(dir.resolve("cldb.key"), Base64.getEncoder().encodeToString(cldbKey));
    System.setProperty("zookeeper.mapr.cldbkeyfile.location", dir.resolve("cldb.key").toString());
    // Registers the provider under ZooKeeper's authProvider property, so the "maprauth" scheme
    // exists once the server starts.
    System.setProperty("zookeeper.authProvider.1", MaprZKAuthProvider.class.getName());
    serverKey =
        Security.GetServerKey(Key.newBuilder().setKey(ByteString.copyFrom(cldbKey)).build(), 0L);
    File data = dir.resolve("data").toFile();
    // Port 0 lets the system pick a free port, read back by connect; 10 is the limit on client
    // connections.
    factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    // Snapshots and transaction log share the temp data folder; 2000 is the tick time in
    // milliseconds.
    factory.startup(new ZooKeeperServer(data, data, 2000));
  }

  @AfterAll
  static void stop() {
    factory.shutdown();
  }

  static ZooKeeper connect() throws Exception {
    CountDownLatch up = new CountDownLatch(1);
    // The latch opens on the first watcher event, normally the connected event, so the returned
    // client already has its session id.
    ZooKeeper zk = new ZooKeeper("127.0.0.1:" + factory.getLocalPort(), 10000, e -> up.countDown());
    up.await();
    return zk;
  }

  @Test
  void ticketHolderReadsItsZnodeAndOthersCannot() throws Exception {
    try (ZooKeeper zk = connect(); ZooKeeper anon = connect()) {
      // The secret is built from this connection's session id, binding the auth data to this
      // session.
      zk.addAuthInfo("maprauth", authData(ticket(serverKey, 1234), secret(zk.getSessionId())));
      // Only the maprauth identity "1234", the uid put in the ticket, gets any permission on /t.
      List<ACL> acl = Arrays.asList(new ACL(ZooDefs.Perms.ALL, new Id("maprauth", "1234")));
      zk.create("/t", "x".getBytes(), acl, CreateMode.PERSISTENT);
      assertArrayEquals("x".getBytes(), zk.getData("/t", false, null));
      // whoAmI shows the provider mapped the ticket to the identity ("maprauth", "1234").
      assertTrue(zk.whoAmI().contains(new ClientInfo("maprauth", "1234")));
      // anon never added auth info, so the ACL refuses it.
      assertThrows(KeeperException.NoAuthException.class, () -> anon.getData("/t", false, null));
    }
  }

  @Test
  void emptyDataAnotherKeyAWrongSizeSecretAndAnotherSessionAreRefused() throws Exception {
    Key otherKey = Key.newBuilder().setKey(ByteString.copyFromUtf8("another key")).build();
    // Four refused cases: no data, a ticket encrypted with a key the server lacks, a 24-byte
    // secret, and a secret made for session 1.
    for (byte[] data : List.of(new byte[0], authData(ticket(otherKey, 1234), secret(1)),
        authData(ticket(serverKey, 1234), new byte[24]),
        authData(ticket(serverKey, 1234), secret(1)))) { // not this connection's session
      try (ZooKeeper zk = connect()) {
        zk.addAuthInfo("maprauth", data);
        // A refused addAuthInfo surfaces on the next request as AuthFailedException.
        assertThrows(KeeperException.AuthFailedException.class, () -> zk.exists("/", false));
      }
    }
  }
}
