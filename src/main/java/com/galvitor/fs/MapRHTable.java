package com.galvitor.fs;

import static com.galvitor.fs.MapRFileSystem.readBytes;
import static com.galvitor.fs.MapRFileSystem.writeBytes;

import com.galvitor.fs.MapRFileSystem.Request;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRRowConstraint;
import com.galvitor.fs.jni.MapRScan;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * One table of the cluster, reached through MapRFileSystem. Results are read onto the Java heap,
 * so no get holds an arena.
 */
public class MapRHTable {
  private final MapRFileSystem maprfs;
  private String path;
  private Map<String, Integer> familyIds;

  public MapRHTable() {
    this(null);
  }

  public MapRHTable(MapRFileSystem maprfs) {
    this.maprfs = maprfs != null ? maprfs : new MapRFileSystem();
  }

  /**
   * Throws when the cluster has no such table.
   */
  public void init(Configuration conf, Path tablePath) throws IOException {
    DataInputStream in = maprfs.openTable(tablePath);
    readBytes(in);
    familyIds = new HashMap<>();
    for (int n = in.readInt(); n > 0; n--) {
      familyIds.put(in.readUTF(), in.readInt());
    }
    path = tablePath.toUri().getPath();
  }

  public MapRFileSystem getMapRFS() {
    return maprfs;
  }

  public int getFamilyId(String family) throws IOException {
    Integer id = familyIds.get(family);
    if (id == null) {
      throw new IOException("No column family " + family + " in " + path);
    }
    return id;
  }

  public void syncPut(MapRPut put) throws IOException {
    syncPut(new MapRPut[] {put});
  }

  /**
   * Cells are sent with their family ids; a put of type 17 deletes its row, a cell with isDelete
   * its column. A timestamp of Long.MAX_VALUE becomes the server's time.
   */
  public void syncPut(MapRPut[] puts) throws IOException {
    Request req = request();
    DataOutputStream out = req.out;
    out.writeInt(puts.length);
    for (MapRPut put : puts) {
      writeBytes(out, put.key, 0, put.key.length);
      out.writeInt(put.type);
      out.writeLong(put.rowTimeStamp);
      out.writeInt(put.numCells);
      int c = 0;
      for (int f = 0; f < put.numFamilies; f++) {
        for (int j = 0; j < put.cellsPerFamily[f]; j++) {
          MapRKeyValue kv = put.keyvals[c++];
          out.writeInt(put.families[f]);
          writeBytes(out, kv.buffer, kv.columnOffset, kv.columnLength);
          writeBytes(out, kv.buffer, kv.valueOffset, kv.valueLength);
          out.writeLong(kv.timeStamp);
          out.writeBoolean(kv.isDelete);
        }
      }
    }
    maprfs.call(MapRFileSystem.PUT, req);
  }

  public void delete(MapRPut put) throws IOException {
    syncPut(put);
  }

  public void delete(MapRPut[] puts) throws IOException {
    syncPut(puts);
  }

  public void get(MapRGet get, boolean flushOnRead) throws IOException {
    get(new MapRGet[] {get}, flushOnRead);
  }

  /**
   * Fills each get's result (a missing row gives an empty one) and returns them in order.
   */
  public MapRResult[] get(MapRGet[] gets, boolean flushOnRead) throws IOException {
    Request req = request();
    req.out.writeInt(gets.length);
    for (MapRGet get : gets) {
      writeBytes(req.out, get.key, 0, get.key.length);
      writeConstraint(req.out, get.rowConstraint);
    }
    DataInputStream in = maprfs.call(MapRFileSystem.GET, req);
    MapRResult[] results = new MapRResult[gets.length];
    for (int i = 0; i < gets.length; i++) {
      if (gets[i].result == null) {
        gets[i].result = new MapRResult();
      }
      results[i] = readResult(in, gets[i].result);
    }
    return results;
  }

  public void freeArena(long arena) {
  }

  /**
   * Opens a scanner on the server; MapRDbResultScanner reads it.
   */
  public long getScanner(MapRScan scan) throws IOException {
    Request req = request();
    writeBytes(req.out, scan.startRow, 0, scan.startRow.length);
    writeBytes(req.out, scan.stopRow, 0, scan.stopRow.length);
    writeConstraint(req.out, scan.rowConstraint);
    byte[] filter = scan.getFilter() != null ? scan.getFilter() : new byte[0];
    writeBytes(req.out, filter, 0, filter.length);
    return maprfs.call(MapRFileSystem.SCAN, req).readLong();
  }

  public MapRTabletScanner getTabletScanner(boolean a, boolean b) throws IOException {
    DataInputStream in = maprfs.call(MapRFileSystem.TABLETS, request());
    List<byte[][]> tablets = new ArrayList<>();
    for (int n = in.readInt(); n > 0; n--) {
      tablets.add(new byte[][] {readBytes(in), readBytes(in)});
    }
    return new MapRTabletScanner(tablets);
  }

  /**
   * Later calls fail until init runs again.
   */
  public void close() throws IOException {
    path = null;
  }

  private Request request() throws IOException {
    if (path == null) {
      throw new IOException("Table is not open");
    }
    Request req = new Request();
    req.out.writeUTF(path);
    return req;
  }

  /**
   * Families with their columns (a family with none reads all its columns; no families reads all),
   * then maxVersions and the time range [minStamp, maxStamp).
   */
  private static void writeConstraint(DataOutputStream out, MapRRowConstraint rc)
      throws IOException {
    out.writeInt(rc.numFamilies);
    int c = 0;
    for (int f = 0; f < rc.numFamilies; f++) {
      out.writeInt(rc.families[f]);
      int n = rc.columnsPerFamily == null ? 0 : rc.columnsPerFamily[f];
      out.writeInt(n);
      for (int j = 0; j < n; j++, c++) {
        writeBytes(out, rc.columns[c], 0, rc.columns[c].length);
      }
    }
    out.writeInt(rc.maxVersions);
    out.writeLong(rc.minStamp);
    out.writeLong(rc.maxStamp);
  }

  /**
   * A row as the server sends it: key, then its cells (column, value, timestamp).
   */
  static MapRResult readResult(DataInputStream in, MapRResult r) throws IOException {
    r.key = readBytes(in);
    int n = in.readInt();
    r.columnOffsets = new int[n];
    r.columnLengths = new int[n];
    r.valueOffsets = new int[n];
    r.valueLengths = new int[n];
    r.timeStamps = new long[n];
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    for (int i = 0; i < n; i++) {
      byte[] column = readBytes(in);
      byte[] value = readBytes(in);
      r.columnOffsets[i] = buf.size();
      r.columnLengths[i] = column.length;
      buf.write(column);
      r.valueOffsets[i] = buf.size();
      r.valueLengths[i] = value.length;
      buf.write(value);
      r.timeStamps[i] = in.readLong();
    }
    r.bufBytes = buf.toByteArray();
    return r;
  }
}
