/*
 * Stand-in for the cluster's table service: the table program of StandInCluster. Its tables are
 * given at start, each as "--table /path:family1,family2[:splitKey1,splitKey2]" (the split keys
 * bound its tablets); rows live in memory with their versions. Requests are the client's own
 * encoding (see com.galvitor.fs.MapRFileSystem) in a BytesValue; a reply starts with an int errno.
 */
package com.galvitor.stubs;

import com.galvitor.fs.proto.Dbfilters.FilterListProto;
import com.galvitor.fs.proto.Dbfilters.FilterMsg;
import com.galvitor.fs.proto.Dbfilters.KeyOnlyFilterProto;
import com.galvitor.fs.proto.Dbfilters.PrefixFilterProto;
import com.galvitor.fs.proto.Dbfilters.UniquePrefixLenFilterProto;
import com.google.protobuf.BytesValue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

class TableService implements StandInCluster.Service {

  private static final int OPEN = 1, PUT = 2, GET = 3, SCAN = 4, SCAN_NEXT = 5, SCAN_CLOSE = 6,
      TABLETS = 7;
  private static final int ROW_DELETE = 17;
  private static final int ENOENT = 2, EINVAL = 22;
  private static final Comparator<byte[]> BYTES = Arrays::compareUnsigned;

  /** family id → column → timestamp (newest first) → value */
  private static class Row extends TreeMap<Integer, TreeMap<byte[], TreeMap<Long, byte[]>>> {
  }

  private static class Table {
    final byte[] uuid;
    final List<String> families;
    final List<byte[]> splits = new ArrayList<>();
    final TreeMap<byte[], Row> rows = new TreeMap<>(BYTES);

    Table(List<String> families) {
      UUID u = UUID.randomUUID();
      uuid = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
          .putLong(u.getLeastSignificantBits()).array();
      this.families = families;
    }
  }

  /** One version of a column as a get or scan returns it. */
  private record Cell(byte[] column, byte[] value, long ts) {
  }

  /** family id → columns (none: all of them); no families: all families. */
  private record Constraint(Map<Integer, List<byte[]>> columns, int maxVersions, long minStamp,
                            long maxStamp) {
  }

  /** A row's cells as a filter leaves them, or null when it drops the row. */
  private interface Filter {
    List<Cell> apply(byte[] key, List<Cell> cells);
  }

  private static class Scanner {
    Table table;
    byte[] from;
    boolean fromIncluded = true;
    byte[] stop;
    Constraint rc;
    Filter filter;
  }

  private final Map<String, Table> tables = new HashMap<>();
  private final Map<Long, Scanner> scanners = new HashMap<>();
  private long nextScanner = 1;

  TableService(Map<String, List<String>> options) {
    for (String spec : options.getOrDefault("table", List.of())) {
      String[] parts = spec.split(":", 3);
      Table t = new Table(List.of(parts[1].split(",")));
      if (parts.length > 2) {
        for (String split : parts[2].split(",")) {
          t.splits.add(split.getBytes(StandardCharsets.UTF_8));
        }
      }
      tables.put(parts[0], t);
    }
  }

  @Override
  public synchronized byte[] handle(int procId, byte[] request) throws IOException {
    DataInputStream in = new DataInputStream(BytesValue.parseFrom(request).getValue().newInput());
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(reply);
    out.writeInt(0);
    if (procId == SCAN_NEXT || procId == SCAN_CLOSE) {
      long id = in.readLong();
      Scanner s = procId == SCAN_NEXT ? scanners.get(id) : scanners.remove(id);
      if (s == null) {
        return status(ENOENT);
      }
      if (procId == SCAN_NEXT) {
        scanNext(s, in.readInt(), out);
      }
      return reply.toByteArray();
    }
    Table t = tables.get(in.readUTF());
    if (t == null) {
      return status(ENOENT);
    }
    long now = System.currentTimeMillis();
    switch (procId) {
      case OPEN:
        writeBytes(out, t.uuid);
        out.writeInt(t.families.size());
        for (int i = 0; i < t.families.size(); i++) {
          out.writeUTF(t.families.get(i));
          out.writeInt(i + 1);
        }
        break;
      case PUT:
        for (int n = in.readInt(); n > 0; n--) {
          put(t, in, now);
        }
        break;
      case GET:
        for (int n = in.readInt(); n > 0; n--) {
          byte[] key = readBytes(in);
          writeRow(out, key, select(t.rows.get(key), readConstraint(in)));
        }
        break;
      case SCAN:
        Scanner s = new Scanner();
        s.table = t;
        s.from = readBytes(in);
        s.stop = readBytes(in);
        s.rc = readConstraint(in);
        byte[] filter = readBytes(in);
        s.filter = filter.length == 0 ? (key, cells) -> cells : filter(FilterMsg.parseFrom(filter));
        if (s.filter == null) {
          return status(EINVAL);
        }
        scanners.put(nextScanner, s);
        out.writeLong(nextScanner++);
        break;
      case TABLETS:
        byte[] start = new byte[0];
        out.writeInt(t.splits.size() + 1);
        for (byte[] split : t.splits) {
          writeBytes(out, start);
          writeBytes(out, split);
          start = split;
        }
        writeBytes(out, start);
        writeBytes(out, new byte[0]);
        break;
      default:
        return null;
    }
    return reply.toByteArray();
  }

  /**
   * A row delete (type 17) drops every version at or before its time, a delete cell those of its
   * column; other cells are written.
   */
  private static void put(Table t, DataInputStream in, long now) throws IOException {
    byte[] key = readBytes(in);
    int type = in.readInt();
    long rowTs = stamp(in.readLong(), now);
    Row row = t.rows.computeIfAbsent(key, k -> new Row());
    if (type == ROW_DELETE) {
      row.values().forEach(f -> f.values().forEach(v -> v.tailMap(rowTs, true).clear()));
    }
    for (int n = in.readInt(); n > 0; n--) {
      TreeMap<byte[], TreeMap<Long, byte[]>> family =
          row.computeIfAbsent(in.readInt(), f -> new TreeMap<>(BYTES));
      byte[] column = readBytes(in);
      byte[] value = readBytes(in);
      long ts = stamp(in.readLong(), now);
      TreeMap<Long, byte[]> versions =
          family.computeIfAbsent(column, c -> new TreeMap<>(Collections.reverseOrder()));
      if (in.readBoolean()) {
        versions.tailMap(ts, true).clear();
      } else {
        versions.put(ts, value);
      }
    }
    row.values().forEach(f -> f.values().removeIf(Map::isEmpty));
    row.values().removeIf(Map::isEmpty);
    if (row.isEmpty()) {
      t.rows.remove(key);
    }
  }

  private static long stamp(long ts, long now) {
    return ts == Long.MAX_VALUE ? now : ts;
  }

  private static Constraint readConstraint(DataInputStream in) throws IOException {
    Map<Integer, List<byte[]>> columns = new HashMap<>();
    for (int f = in.readInt(); f > 0; f--) {
      List<byte[]> list = columns.computeIfAbsent(in.readInt(), id -> new ArrayList<>());
      for (int n = in.readInt(); n > 0; n--) {
        list.add(readBytes(in));
      }
    }
    return new Constraint(columns, in.readInt(), in.readLong(), in.readLong());
  }

  /**
   * The newest maxVersions versions of each wanted column within [minStamp, maxStamp).
   */
  private static List<Cell> select(Row row, Constraint rc) {
    List<Cell> cells = new ArrayList<>();
    if (row == null) {
      return cells;
    }
    row.forEach((family, columns) -> {
      List<byte[]> wanted = rc.columns().get(family);
      if (wanted == null && !rc.columns().isEmpty()) {
        return;
      }
      columns.forEach((column, versions) -> {
        if (wanted != null && !wanted.isEmpty()
            && wanted.stream().noneMatch(w -> Arrays.equals(w, column))) {
          return;
        }
        int n = 0;
        for (Map.Entry<Long, byte[]> v : versions.entrySet()) {
          if (v.getKey() >= rc.minStamp() && v.getKey() < rc.maxStamp() && n++ < rc.maxVersions()) {
            cells.add(new Cell(column, v.getValue(), v.getKey()));
          }
        }
      });
    });
    return cells;
  }

  /**
   * The next rows of the range [from, stop) (an empty stop is open) that have cells and pass the
   * filter, up to max of them.
   */
  private static void scanNext(Scanner s, int max, DataOutputStream out) throws IOException {
    Map<byte[], List<Cell>> found = new LinkedHashMap<>();
    NavigableMap<byte[], Row> rest = s.table.rows.tailMap(s.from, s.fromIncluded);
    for (Map.Entry<byte[], Row> e : rest.entrySet()) {
      if (s.stop.length > 0 && BYTES.compare(e.getKey(), s.stop) >= 0 || found.size() >= max) {
        break;
      }
      s.from = e.getKey();
      s.fromIncluded = false;
      List<Cell> cells = select(e.getValue(), s.rc);
      cells = cells.isEmpty() ? null : s.filter.apply(e.getKey(), cells);
      if (cells != null) {
        found.put(e.getKey(), cells);
      }
    }
    out.writeInt(found.size());
    for (Map.Entry<byte[], List<Cell>> e : found.entrySet()) {
      writeRow(out, e.getKey(), e.getValue());
    }
  }

  // The opaque filter ids the client sends: the %08x forms of MapRDbUtils's filter constants.
  private static final String KEY_ONLY_FILTER = String.format("%08x", -1104448491);
  private static final String PREFIX_FILTER = String.format("%08x", -446632872);
  private static final String UNIQUE_PREFIX_LEN_FILTER = String.format("%08x", -275881092);
  private static final String FILTER_LIST = String.format("%08x", -1540440220);

  /**
   * The filter a FilterMsg names, or null when it is not one of the four served.
   */
  private static Filter filter(FilterMsg msg) throws IOException {
    String id = msg.getId();
    if (id.equals(KEY_ONLY_FILTER)) {
      boolean lenAsVal = KeyOnlyFilterProto.parseFrom(msg.getSerializedState()).getLenAsVal();
      return (key, cells) -> cells.stream().map(c -> new Cell(c.column(),
          lenAsVal ? ByteBuffer.allocate(4).putInt(c.value().length).array() : new byte[0],
          c.ts())).toList();
    }
    if (id.equals(PREFIX_FILTER)) {
      byte[] prefix = PrefixFilterProto.parseFrom(msg.getSerializedState()).getPrefix()
          .toByteArray();
      return (key, cells) -> key.length >= prefix.length
          && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length) ? cells : null;
    }
    if (id.equals(UNIQUE_PREFIX_LEN_FILTER)) {
      int len = UniquePrefixLenFilterProto.parseFrom(msg.getSerializedState()).getUniqPrefixLen();
      byte[][] last = {null};
      return (key, cells) -> {
        byte[] prefix = Arrays.copyOf(key, Math.min(len, key.length));
        if (Arrays.equals(prefix, last[0])) {
          return null;
        }
        last[0] = prefix;
        return cells;
      };
    }
    if (id.equals(FILTER_LIST)) {
      FilterListProto list = FilterListProto.parseFrom(msg.getSerializedState());
      List<Filter> filters = new ArrayList<>();
      for (FilterMsg m : list.getFiltersList()) {
        Filter f = filter(m);
        if (f == null) {
          return null;
        }
        filters.add(f);
      }
      return (key, cells) -> {
        for (Filter f : filters) {
          cells = cells == null ? null : f.apply(key, cells);
        }
        return cells;
      };
    }
    return null;
  }

  private static void writeRow(DataOutputStream out, byte[] key, List<Cell> cells)
      throws IOException {
    writeBytes(out, key);
    out.writeInt(cells.size());
    for (Cell c : cells) {
      writeBytes(out, c.column());
      writeBytes(out, c.value());
      out.writeLong(c.ts());
    }
  }

  private static byte[] status(int errno) {
    return ByteBuffer.allocate(4).putInt(errno).array();
  }

  private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
    out.writeInt(b.length);
    out.write(b);
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return b;
  }
}
