package com.galvitor.fs;

import com.galvitor.fs.MapRFileSystem.Request;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Reads the rows of a scanner the server holds, up to scan.caching rows a request.
 */
public class MapRDbResultScanner {
  private final MapRScan scan;
  private final MapRHTable table;
  private final long scannerId;
  private final ArrayDeque<MapRResult> rows = new ArrayDeque<>();
  private boolean done;

  public MapRDbResultScanner(MapRScan scan, MapRHTable table, long scannerId) {
    this.scan = scan;
    this.table = table;
    this.scannerId = scannerId;
  }

  /**
   * The next row, or null at the end.
   */
  public MapRResult next() throws IOException {
    if (rows.isEmpty() && !done) {
      Request req = new Request();
      req.out.writeLong(scannerId);
      req.out.writeInt(scan.caching);
      DataInputStream in = table.getMapRFS().call(MapRFileSystem.SCAN_NEXT, req);
      int n = in.readInt();
      done = n == 0;
      for (; n > 0; n--) {
        rows.add(MapRHTable.readResult(in, new MapRResult()));
      }
    }
    return rows.poll();
  }

  public void close() throws IOException {
    Request req = new Request();
    req.out.writeLong(scannerId);
    table.getMapRFS().call(MapRFileSystem.SCAN_CLOSE, req);
  }
}
