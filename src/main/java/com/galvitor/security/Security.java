/*
 * Wraps the native JNISecurity calls in typed methods. Key types go in as their proto numbers and
 * proto messages as byte arrays, and bytes coming back are rebuilt into Key, Ticket or
 * TicketAndKey. Each getter copies the native error into the caller's MutableInt before looking at
 * the result, so err always reflects this call. It is replaced by EINVAL only when the returned
 * bytes fail to parse. The static block loads the shim when the class initializes, before any of
 * these methods can run.
 */
package com.galvitor.security;

import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The project's security calls over JNISecurity: keys, tickets and ciphers as proto messages,
 * with MutableInt as the error out-parameter.
 */
public class Security {

  static {
    ShimLoader.load();
  }

  /**
   * Set when the native call returned bytes that don't parse as the expected message, so err is
   * nonzero even though the native call gave a result.
   */
  private static final int EINVAL = 22;

  public static int SetKeyFile(ServerKeyType keyType, String fileName) {
    return JNISecurity.SetKeyFileInternal(keyType.getNumber(), fileName);
  }

  public static Key GetKey(ServerKeyType keyType, MutableInt err) {
    JNISecurity.MutableErr jniErr = new JNISecurity.MutableErr();
    byte[] key = JNISecurity.GetKeyInternal(keyType.getNumber(), jniErr);
    // Copied before the null check, so err reflects this call whether or not key is null.
    err.SetValue(jniErr.GetValue());
    // A null from the native side becomes a null Key; otherwise the bytes are copied into a
    // ByteString.
    return key == null ? null : Key.newBuilder().setKey(ByteString.copyFrom(key)).build();
  }

  public static int SetKey(ServerKeyType keyType, Key key) {
    // Sends the raw key bytes and returns the native status unchanged.
    return JNISecurity.SetKeyInternal(keyType.getNumber(), key.getKey().toByteArray());
  }

  /**
   * The server key of a CLDB key: SHA-256 over the CLDB key bytes and the 8 bytes of n.
   */
  public static Key GetServerKey(Key cldbKey, long n) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(cldbKey.getKey().toByteArray());
      // n is appended as 8 big-endian bytes, ByteBuffer's default order. For n = 1 that adds 00 00
      // 00 00 00 00 00 01 after the key bytes, so the same key and n always give the same 32-byte
      // digest.
      sha.update(ByteBuffer.allocate(Long.BYTES).putLong(n).array());
      return Key.newBuilder().setKey(ByteString.copyFrom(sha.digest())).build();
    } catch (NoSuchAlgorithmException e) {
      // Returns null instead of throwing, so callers must check the result for null.
      return null;
    }
  }

  public static boolean isHSMFeatureEnabled() {
    return JNISecurity.IsHSMFeatureEnabled();
  }

  /**
   * Decrypts a ticket with the server key; null with err set when it can't be decrypted or read.
   */
  public static Ticket DecryptTicket(byte[] encryptedTicket, MutableInt err) {
    JNISecurity.MutableErr jniErr = new JNISecurity.MutableErr();
    byte[] ticket = JNISecurity.DecryptTicketInternal(encryptedTicket, jniErr);
    err.SetValue(jniErr.GetValue());
    // Native failure: err already holds the native code and there is nothing to parse.
    if (ticket == null) {
      return null;
    }
    try {
      return Ticket.parseFrom(ticket);
    } catch (InvalidProtocolBufferException e) {
      // The bytes came back but aren't a Ticket, so EINVAL overwrites whatever the native call
      // reported.
      err.SetValue(EINVAL);
      return null;
    }
  }

  public static byte[] Decrypt(Key key, byte[] data, MutableInt err) {
    JNISecurity.MutableErr jniErr = new JNISecurity.MutableErr();
    // The native call takes data first and the key second, the reverse of this method's
    // parameters.
    byte[] plain = JNISecurity.Decrypt(data, key.getKey().toByteArray(), jniErr);
    err.SetValue(jniErr.GetValue());
    // Returned as is and possibly null. There is no parse step here, so err is never set to
    // EINVAL.
    return plain;
  }

  public static byte[] DecodeDataFromKeyFile(byte[] data, MutableInt err) {
    JNISecurity.MutableErr jniErr = new JNISecurity.MutableErr();
    byte[] decoded = JNISecurity.DecodeDataFromKeyFile(data, jniErr);
    err.SetValue(jniErr.GetValue());
    return decoded;
  }

  public static int SetTicketAndKeyFile(String fileName) {
    return JNISecurity.SetTicketAndKeyFileInternal(fileName);
  }

  public static int SetTicketAndKey(ServerKeyType keyType, String clusterName,
                                    TicketAndKey ticketAndKey) {
    // The TicketAndKey is serialized and passed with the key type number and the cluster name; the
    // native status is returned.
    return JNISecurity.SetTicketAndKeyInternal(keyType.getNumber(), clusterName,
        ticketAndKey.toByteArray());
  }

  public static TicketAndKey GetTicketAndKeyForCluster(ServerKeyType keyType, String clusterName,
                                                       MutableInt err) {
    JNISecurity.MutableErr jniErr = new JNISecurity.MutableErr();
    byte[] tk = JNISecurity.GetTicketAndKeyForClusterInternal(keyType.getNumber(), clusterName,
        jniErr);
    // Same order as DecryptTicket: the native error first, then EINVAL if the bytes don't parse.
    err.SetValue(jniErr.GetValue());
    if (tk == null) {
      return null;
    }
    try {
      return TicketAndKey.parseFrom(tk);
    } catch (InvalidProtocolBufferException e) {
      err.SetValue(EINVAL);
      return null;
    }
  }
}
