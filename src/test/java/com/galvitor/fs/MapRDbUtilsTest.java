/*
 * Drives MapRDbUtils against a StandInCluster holding three tables, named demo in a temporary
 * mapr-clusters.conf. Each test opens its own MapRDbUtils with default family cf and qualifier q.
 * A bare-value Put or Get uses cf:q, while map keys name other qualifiers. The tests cover
 * argument checks, single and batch puts, gets of the newest value, row and column deletes, and
 * range, prefix, key-only and tablet scans. They also cover time-range scans on server timestamps
 * and reuse after close. The cluster is shared, so each test writes under its own row keys or
 * table.
 */
package com.galvitor.fs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.stubs.StandInCluster;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MapRDbUtilsTest {

  static StandInCluster cluster;

  @BeforeAll
  static void startCluster() throws Exception {
    // /t/rows has families cf and other, /t/scan has cf split at b and c (see the tablet bounds
    // below), and /t/time has cf.
    cluster = new StandInCluster("--table", "/t/rows:cf,other", "--table", "/t/scan:cf:b,c",
        "--table", "/t/time:cf");
    Path home = Files.createTempDirectory("home");
    Files.createDirectories(home.resolve("conf"));
    Files.writeString(home.resolve("conf/mapr-clusters.conf"),
        "demo 127.0.0.1:" + cluster.getPort() + "\n");
    System.setProperty("mapr.home.dir", home.toString());
  }

  @AfterAll
  static void stopCluster() throws IOException {
    cluster.close();
  }

  static MapRDbUtils open(String table) throws IOException {
    MapRDbUtils db = new MapRDbUtils();
    db.Init(table, "cf", "q");
    return db;
  }

  static byte[] b(String s) {
    return s.getBytes(UTF_8);
  }

  static Map<String, String> text(Map<String, byte[]> row) {
    Map<String, String> m = new TreeMap<>();
    row.forEach((k, v) -> m.put(k, new String(v, UTF_8)));
    return m;
  }

  /** "key=value" of each row (the value as an int when lengths), the scanner read and closed. */
  static List<String> read(MapRDbResultScanner s, boolean lengths) throws IOException {
    List<String> rows = new ArrayList<>();
    for (MapRResult r = s.next(); r != null; r = s.next()) {
      byte[] v = Arrays.copyOfRange(r.bufBytes, r.valueOffsets[0],
          r.valueOffsets[0] + r.valueLengths[0]);
      rows.add(new String(r.getKey(), UTF_8) + "="
          + (lengths ? "" + ByteBuffer.wrap(v).getInt() : new String(v, UTF_8)));
    }
    // Closed here, so every scanner a test creates is released after reading.
    s.close();
    return rows;
  }

  @Test
  void tablesAreFoundAndInitChecksItsArguments() throws IOException {
    assertTrue(MapRDbUtils.isDbCreated("/t/rows"));
    // A missing table gives false here and makes Init throw.
    assertFalse(MapRDbUtils.isDbCreated("/t/none"));
    MapRDbUtils db = new MapRDbUtils();
    assertThrows(IOException.class, () -> db.Init("/t/none", "cf", "q"));
    assertEquals("Invalid tablePath",
        assertThrows(IOException.class, () -> db.Init("", "cf", "q")).getMessage());
    assertEquals("Invalid defaultColumnFamily",
        assertThrows(IOException.class, () -> db.Init("/t/rows", "", "q")).getMessage());
    assertEquals("Invalid defaultQualifier",
        assertThrows(IOException.class, () -> db.Init("/t/rows", "cf", null)).getMessage());
    // Init accepts a family the table doesn't have; the failure shows only on the first Put.
    MapRDbUtils noFamily = new MapRDbUtils();
    noFamily.Init("/t/rows", "nofamily", "q");
    assertThrows(IOException.class, () -> noFamily.Put(b("k"), b("v")));
  }

  @Test
  void putsWriteTheDefaultAndNamedColumns() throws IOException {
    MapRDbUtils db = open("/t/rows");
    db.Put(b("p1"), b("old"));
    // The second Put replaces the value in q, and the map Put adds a and b beside it.
    db.Put(b("p1"), b("new"));
    db.Put(b("p1"), Map.of("a", b("1"), "b", b("2")));
    assertEquals(Map.of("q", "new", "a", "1", "b", "2"), text(db.MultiColumnGet(b("p1"))));

    Map<byte[], Map<String, byte[]>> batch = new LinkedHashMap<>();
    batch.put(b("p2"), Map.of("q", b("x"), "c", b("y")));
    // Equal content but a different array: byte[] keys compare by identity, so the map holds two
    // p2 entries and BatchPut merges them into one row.
    batch.put(b("p2"), Map.of("d", b("z")));
    db.BatchPut(batch);
    assertEquals(Map.of("q", "x", "c", "y", "d", "z"), text(db.MultiColumnGet(b("p2"))));
    batch.put(b("p5"), Map.of("q", b("five")));
    // p9's empty map makes the whole batch fail, and p5 from the same batch is not written either.
    batch.put(b("p9"), Map.of());
    assertThrows(IOException.class, () -> db.BatchPut(batch));
    assertNull(db.Get(b("p5")));

    // Lower-case batchPut takes one value per key and writes it to cf:q.
    db.batchPut(Map.of(b("p3"), b("three"), b("p4"), b("four")));
    assertEquals("four", new String(db.Get(b("p4")), UTF_8));

    // The list names columns to delete in the same call: a and b go, e is added, and q stays.
    db.Put(b("p1"), Map.of("e", b("5")), List.of("a", "b"));
    assertEquals(Map.of("q", "new", "e", "5"), text(db.MultiColumnGet(b("p1"))));
    // All-null arguments are accepted without an exception.
    db.Put(null, null, null);
  }

  @Test
  void getsReadTheNewestValueAndTheServersTimes() throws IOException {
    MapRDbUtils db = open("/t/rows");
    long before = System.currentTimeMillis();
    db.Put(b("g1"), Map.of("q", b("v1"), "a", b("v2")));
    db.Put(b("g2"), Map.of("a", b("only")));
    // The servers stamp the writes, so their timestamps must fall between these two client clock
    // readings.
    long after = System.currentTimeMillis();

    assertEquals("v1", new String(db.Get(b("g1")), UTF_8));
    // g2 has no q column, so the default Get returns null although the row exists.
    assertNull(db.Get(b("g2")));
    assertNull(db.Get(b("missing")));
    byte[] g1 = b("g1");
    byte[] g2 = b("g2");
    byte[] missing = b("missing");
    // The result is keyed by the same array instances, so lookups must use g1, g2 and missing, not
    // fresh arrays.
    Map<byte[], byte[]> got = db.Get(List.of(g1, g2, missing));
    assertEquals("v1", new String(got.get(g1), UTF_8));
    // Keys with no value are present, mapped to null.
    assertTrue(got.containsKey(g2) && got.get(g2) == null);
    assertTrue(got.containsKey(missing) && got.get(missing) == null);
    assertTrue(db.Exist(g1));
    // Exist looks at the default column: g2's row has no q.
    assertFalse(db.Exist(g2));
    assertNull(db.MultiColumnGet(missing));

    // false gives one timestamp per column (q and a), true only the default column's; g2 has none
    // there, so null.
    long[] times = db.GetTimeStamps(g1, false);
    assertEquals(2, times.length);
    for (long t : times) {
      assertTrue(t >= before && t <= after, "server time " + t);
    }
    assertEquals(1, db.GetTimeStamps(g1, true).length);
    assertNull(db.GetTimeStamps(g2, true));
  }

  @Test
  void deletesRemoveRowsAndColumns() throws IOException {
    MapRDbUtils db = open("/t/rows");
    db.batchPut(Map.of(b("d1"), b("1"), b("d2"), b("2"), b("d3"), b("3")));
    db.Put(b("d1"), Map.of("a", b("x")));
    // Deleting column q leaves column a in the row.
    db.Delete(b("d1"), "q");
    assertEquals(Map.of("a", "x"), text(db.MultiColumnGet(b("d1"))));
    db.Delete(b("d1"));
    assertNull(db.MultiColumnGet(b("d1")));
    db.Put(b("d1"), b("again"));
    assertEquals("again", new String(db.Get(b("d1")), UTF_8));

    // A null key makes the batch delete throw, and d2 survives.
    assertThrows(IOException.class, () -> db.Delete(Arrays.asList(b("d2"), null)));
    assertTrue(db.Exist(b("d2")));
    db.Delete(List.of(b("d2"), b("d3")));
    assertFalse(db.Exist(b("d2")) || db.Exist(b("d3")));
    assertEquals("Invalid key", assertThrows(IOException.class, () -> db.Delete(b("d1"), ""))
        .getMessage());
  }

  @Test
  void scannersReadRangesPrefixesAndKeys() throws IOException {
    MapRDbUtils db = open("/t/scan");
    for (String k : List.of("a1", "a22", "b1", "b22", "c333")) {
      // Each value is the key without its first letter; c333, for example, stores 333.
      db.Put(b(k), b(k.substring(1)));
    }
    // a0 has no q column; only the scan with false as its third argument lists it, through its
    // other column.
    db.Put(b("a0"), Map.of("other", b("x")));

    // Start is inclusive and stop exclusive: a22 is included and c333, which sorts after c, is
    // not.
    assertEquals(List.of("a22=22", "b1=1", "b22=22"), read(db.getScanner(b("a22"), b("c")), false));
    assertEquals(List.of("a1=1", "a22=22", "b1=1", "b22=22", "c333=333"),
        read(db.getScanner(null, null), false));
    // With false, a0's other column is returned; the stop a2 excludes a22.
    assertEquals(List.of("a0=x", "a1=1"), read(db.getScanner(null, b("a2"), false), false));
    // Key scans return value lengths: b22 holds 22, length 2, and c333 holds 333, length 3.
    assertEquals(List.of("b22=2", "c333=3"), read(db.getKeysScanner(b("b2"), null), true));
    assertEquals(List.of("b1=1", "b22=22"), read(db.getScannerForPrefix(b("b"), true), false));
    // With limit 1 the rows match the first row of each tablet (-b, b-c, c-): a1, b1 and c333.
    assertEquals(List.of("a1=1", "b1=1", "c333=333"), read(db.getScanner(null, null, 1), false));
    // Same limit, read as lengths: c333's value 333 gives 3.
    assertEquals(List.of("a1=1", "b1=1", "c333=3"),
        read(db.getScanner(null, null, true, true, 1), true));

    MapRTabletScanner tablets = db.getTabletScanner();
    List<String> bounds = new ArrayList<>();
    // Each tablet is a start and end pair; the open ends are empty arrays and print as nothing.
    for (byte[][] t = tablets.next(); t != null; t = tablets.next()) {
      bounds.add(new String(t[0], UTF_8) + "-" + new String(t[1], UTF_8));
    }
    assertEquals(List.of("-b", "b-c", "c-"), bounds);
  }

  @Test
  void timeRangeScansSelectByTheServersTimes() throws Exception {
    MapRDbUtils db = open("/t/time");
    db.batchPut(Map.of(b("t1"), b("1"), b("t2"), b("2")));
    // Server time of t1's first write; t1's rewrite in the next batch must get a later one.
    long first = db.GetTimeStamps(b("t1"), true)[0];
    // The pause lets the second batch's timestamps reach at least first + 1, inside the second
    // range.
    Thread.sleep(5);
    db.batchPut(Map.of(b("t3"), b("3"), b("t1"), b("1b")));
    // The range from 0 up to first + 1 holds only the first batch, so t1 still shows its old value
    // 1.
    assertEquals(List.of("t1=1", "t2=2"),
        read(db.getScannerForTimeRange(0, first + 1, true), false));
    // From first + 1 onward, only the second batch's writes appear: t1's newer value and t3.
    assertEquals(List.of("t1=1b", "t3=3"),
        read(db.getScannerForTimeRange(first + 1, Long.MAX_VALUE, true), false));
  }

  @Test
  void closeEndsTheTableUntilInit() throws IOException {
    // Bytes print as upper-case hex with a 0x prefix, so -1 prints as 0xFF.
    assertEquals("[ 0x01 0xFF ]", MapRDbUtils.printBytes(new byte[] {1, -1}));
    MapRDbUtils db = open("/t/rows");
    db.Put(b("c1"), b("v"));
    db.close();
    // After close, Get throws NullPointerException until Init runs again.
    assertThrows(NullPointerException.class, () -> db.Get(b("c1")));
    db.Init("/t/rows", "cf", "q");
    // Data written before close is still there after the reopen.
    assertEquals("v", new String(db.Get(b("c1")), UTF_8));
  }
}
