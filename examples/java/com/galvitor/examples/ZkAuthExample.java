package com.galvitor.examples;

import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.proto.Security.AuthenticationReqFull;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.codec.binary.Base64;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;

/**
 * Authenticates to a ZooKeeper running MaprZKAuthProvider as a ticket holder of the given uid,
 * creates a znode only that uid may use, and reads it back.
 * Args: zk connect string, CLDB key file, uid.
 */
public class ZkAuthExample {

  static {
    ShimLoader.load();
  }

  /** A ticket for uid, as the CLDB hands it out: the Ticket encrypted with the server key. */
  public static TicketAndKey ticket(Key serverKey, int uid) {
    byte[] k = new byte[32];
    new SecureRandom().nextBytes(k);
    Key userKey = Key.newBuilder().setKey(ByteString.copyFrom(k)).build();
    Ticket t = Ticket.newBuilder().setUserCreds(CredentialsMsg.newBuilder().setUid(uid))
        .setUserKey(userKey).build();
    return TicketAndKey.newBuilder()
        .setEncryptedTicket(ByteString.copyFrom(encrypt(t.toByteArray(), serverKey)))
        .setUserKey(userKey).build();
  }

  /** The 16-byte secret: epoch millis and session id. */
  public static byte[] secret(long sessionId) {
    return ByteBuffer.allocate(16).putLong(System.currentTimeMillis()).putLong(sessionId).array();
  }

  /** The maprauth auth data: base64 of the ticket and the secret encrypted with the user key. */
  public static byte[] authData(TicketAndKey tk, byte[] secret) {
    AuthenticationReqFull req = AuthenticationReqFull.newBuilder()
        .setEncryptedTicket(tk.getEncryptedTicket())
        .setEncryptedRandomSecret(ByteString.copyFrom(encrypt(secret, tk.getUserKey()))).build();
    return Base64.encodeBase64(req.toByteArray());
  }

  private static byte[] encrypt(byte[] data, Key key) {
    JNISecurity.MutableErr err = new JNISecurity.MutableErr();
    byte[] out = JNISecurity.Encrypt(data, key.getKey().toByteArray(), err);
    if (out == null) {
      throw new IllegalStateException("Encrypt failed: " + err.GetValue());
    }
    return out;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      System.err.println("usage: ZkAuthExample <zk connect> <cldb key file> <uid>");
      System.exit(2);
    }
    int uid = Integer.parseInt(args[2]);
    MutableInt err = new MutableInt();
    if (Security.SetKeyFile(ServerKeyType.CldbKey, args[1]) != 0) {
      throw new IllegalStateException("can't read the CLDB key file " + args[1]);
    }
    Key serverKey = Security.GetServerKey(Security.GetKey(ServerKeyType.CldbKey, err), 0L);

    CountDownLatch connected = new CountDownLatch(1);
    ZooKeeper zk = new ZooKeeper(args[0], 10000, e -> {
      if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
        connected.countDown();
      }
    });
    try {
      connected.await();
      zk.addAuthInfo("maprauth", authData(ticket(serverKey, uid), secret(zk.getSessionId())));
      String path = "/zk-auth-example-" + uid;
      List<ACL> acl =
          Arrays.asList(new ACL(ZooDefs.Perms.ALL, new Id("maprauth", Integer.toString(uid))));
      zk.create(path, ("hello " + uid).getBytes(StandardCharsets.UTF_8), acl, CreateMode.EPHEMERAL);
      System.out.println("whoami: " + zk.whoAmI());
      System.out.println("created " + path + " with ACL " + acl);
      byte[] data = zk.getData(path, false, null);
      System.out.println("read back: " + new String(data, StandardCharsets.UTF_8));
    } finally {
      zk.close();
    }
  }
}
