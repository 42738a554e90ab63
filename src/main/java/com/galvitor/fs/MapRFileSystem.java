package com.galvitor.fs;

import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpPort;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.tables.TableProperties;
import com.google.protobuf.ByteString;
import com.google.protobuf.BytesValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * The client's way to the cluster's table service: each request goes through Rpc to the table
 * program at the default cluster's CLDB address. A request is the project's own encoding
 * (DataOutputStream, byte arrays as int length and bytes) in a BytesValue; a reply starts with an
 * int errno status.
 */
public class MapRFileSystem {
  // The table program's procedures.
  static final int OPEN = 1;
  static final int PUT = 2;
  static final int GET = 3;
  static final int SCAN = 4;
  static final int SCAN_NEXT = 5;
  static final int SCAN_CLOSE = 6;
  static final int TABLETS = 7;

  private long binding;

  public TableProperties getTableProperties(Path tablePath) throws IOException {
    return new TableProperties(readBytes(openTable(tablePath)));
  }

  /**
   * The reply to OPEN: the table's uuid, then its column families (count, then name and id).
   */
  DataInputStream openTable(Path tablePath) throws IOException {
    Request req = new Request();
    req.out.writeUTF(tablePath.toUri().getPath());
    return call(OPEN, req);
  }

  /**
   * The reply after its status of 0; another status throws.
   */
  synchronized DataInputStream call(int procId, Request req) throws IOException {
    if (binding == 0) {
      CLDBRpcCommonUtils cldb = CLDBRpcCommonUtils.getInstance();
      IpPort ipPort = cldb.getCurrentValidIpPort();
      if (ipPort == null) {
        throw new IOException("No CLDB address for cluster " + cldb.getDefaultClusterName());
      }
      List<IpAddr> addrs = ipPort.getAddr();
      byte[][] ips = new byte[addrs.size()][];
      for (int i = 0; i < ips.length; i++) {
        ips[i] = addrs.get(i).toByteArray();
      }
      binding = Rpc.createBindingForIps2(ips, ipPort.getPort(), cldb.getDefaultClusterName(),
          ServerKeyType.ServerKey.getNumber(), 0);
    }
    byte[] reply = Rpc.sendRequest(binding, Common.MapRProgramId.TableProgramId.getNumber(),
        procId, BytesValue.of(ByteString.copyFrom(req.bytes.toByteArray())));
    if (reply == null) {
      throw new IOException("No answer from the table service");
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
    int status = in.readInt();
    if (status != 0) {
      throw new IOException("Table request " + procId + " failed: " + Errno.toString(status));
    }
    return in;
  }

  /** A request being written. */
  static class Request {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);
  }

  static void writeBytes(DataOutputStream out, byte[] b, int off, int len) throws IOException {
    out.writeInt(len);
    out.write(b, off, len);
  }

  static byte[] readBytes(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return b;
  }
}
