package com.galvitor.examples;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.MapRDbResultScanner;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.jni.MapRResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Puts, gets and scans rows of a table through MapRDbUtils, on the cluster named first in
 * <home>/conf/mapr-clusters.conf. Arguments: table path and column family (default /apps/example
 * and cf).
 */
public class TableExample {

  public static void main(String[] args) throws Exception {
    String table = args.length > 0 ? args[0] : "/apps/example";
    String family = args.length > 1 ? args[1] : "cf";
    CLDBRpcCommonUtils cldb = CLDBRpcCommonUtils.getInstance();
    System.out.println("cluster " + cldb.getDefaultClusterName() + ": "
        + cldb.getCurrentValidIpPort());
    System.out.println("ZooKeeper connect: " + cldb.getZkConnect());

    MapRDbUtils db = new MapRDbUtils();
    db.Init(table, family, "name");
    db.Put(bytes("user1"), bytes("Ada"));
    db.Put(bytes("user2"), Map.of("name", bytes("Grace"), "city", bytes("Arlington")));
    db.Put(bytes("user3"), bytes("Edsger"));
    System.out.println("get user1: " + new String(db.Get(bytes("user1")), StandardCharsets.UTF_8));
    System.out.println("timestamps of user2: "
        + Arrays.toString(db.GetTimeStamps(bytes("user2"), false)));

    MapRDbResultScanner scanner = db.getScanner(null, null, false);
    for (MapRResult r = scanner.next(); r != null; r = scanner.next()) {
      StringBuilder row = new StringBuilder("row ").append(text(r.getKey(), 0, r.getKey().length));
      for (int i = 0; i < r.getValueOffsets().length; i++) {
        row.append("  ").append(text(r.bufBytes, r.getColumnOffsets()[i], r.getColumnLengths()[i]))
            .append('=').append(text(r.bufBytes, r.getValueOffsets()[i], r.getValueLengths()[i]));
      }
      System.out.println(row);
    }
    scanner.close();
    db.close();
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static String text(byte[] buf, int offset, int length) {
    return new String(buf, offset, length, StandardCharsets.UTF_8);
  }
}
