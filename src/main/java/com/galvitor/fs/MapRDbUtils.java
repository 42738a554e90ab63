/*
 * Exposes one table as a simple key-value store over the native table handle. Init opens the table
 * and fixes the default column family and qualifier. The put and delete methods turn each cell or
 * row into a MapRPut record and hand them to syncPut or delete. The get methods build MapRGet
 * requests whose row constraint comes from getDefaultRowConstraint, free each request's native
 * arena, then slice values out of the returned buffer. The scanner methods build a MapRScan,
 * optionally with a serialized protobuf filter, and wrap the scanner id. Init must run before any
 * other instance method, and close ends use of the handle.
 */
package com.galvitor.fs;

import com.google.protobuf.ByteString;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRKeyValue;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRRowConstraint;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbfilters;
import com.galvitor.fs.proto.Dbfilters.FilterMsg;
import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one open table handle plus the default family, qualifier and write timestamp that every
 * read and write of the instance shares.
 */
public class MapRDbUtils {
  public MapRDbUtils(){
  }
  /**
   * Stores the file system that Init passes to the table handle. The no-argument constructor
   * leaves it null, so Init then hands null to MapRHTable.
   */
  public MapRDbUtils(MapRFileSystem maprfs){
    maprfs_ = maprfs;
  }

  /**
   * Probes whether the table path can be opened. It opens a throwaway handle and closes it at
   * once. Any exception from path parsing, init or close yields false instead of propagating.
   */
  public static boolean isDbCreated(String tablename) {
    try{
        Path tPath = new Path(tablename);
        MapRHTable tmpHTable = new MapRHTable();
        Configuration conf = new Configuration ();
        tmpHTable.init (conf, tPath);
        tmpHTable.close();
        return true;
    } catch(Exception e) {
        return false;
    }
  }

  /**
   * Must be called before any put, get, delete or scan, because those dereference maprHTable_ and
   * the default column names set here. Empty or null arguments fail before any table is opened.
   */
  public void Init(String tablename, String cf, String qual)
    throws IOException {
    if(tablename == null || tablename.isEmpty()) {
        throw new IOException("Invalid tablePath");
    }
    if(cf == null || cf.isEmpty()) {
        throw new IOException("Invalid defaultColumnFamily");
    }
    if(qual == null || qual.isEmpty()) {
        throw new IOException("Invalid defaultQualifier");
    }
    defaultColumnFamily_ = cf;
    defaultQualifier_ = qual;
    // Every put, delete and get request below copies this value as its row timestamp. Before Init
    // it is 0.
    rowTimeStamp_ = Long.MAX_VALUE;
    Path tPath = new Path(tablename);
    maprHTable_ = new MapRHTable(maprfs_);
    Configuration conf = new Configuration ();
    maprHTable_.init (conf, tPath);
    // Reads the table properties through the same file system handle the table was opened with.
    TableProperties tableProp = maprHTable_.getMapRFS().getTableProperties(tPath);
    tableUuid_ = tableProp.getUuid();

  }

  /**
   * Stores one value under the default qualifier by wrapping it in a single-entry map and reusing
   * the map form of Put.
   */
  public void Put(byte[] key, byte[] value)
    throws IOException{
    if(key == null) {
        throw new IOException("Invalid key");
    }
    if(value == null) {
        throw new IOException("Invalid value");
    }
    Map<String, byte[]> valueMap = new HashMap<String, byte[]>();
    valueMap.put(defaultQualifier_, value);
    Put(key, valueMap);
  }

  /**
   * Writes one MapRPut per qualifier, each with one family and one cell, and sends them all in a
   * single syncPut. A null value inside the map is not checked and fails with a
   * NullPointerException at value.length.
   */
  public void Put(byte[] key, Map<String, byte[]> valueMap)
    throws IOException{
    if(key == null) {
        throw new IOException("Invalid key");
    }
    if(valueMap == null || valueMap.size() == 0) {
        throw new IOException("Invalid valueMap");
    }
    // The array is sized to the map, and i advances once per entry, so every slot is filled before
    // syncPut.
    MapRPut mrput[] = new MapRPut[valueMap.size()];
    int i = 0;
    for(Map.Entry<String, byte[]> entry : valueMap.entrySet()) {
        String qualifier;
        byte[] value;
        mrput[i] = new MapRPut();
        mrput[i].numFamilies = 1;
        mrput[i].numCells = 1;
        mrput[i].type = 0;
        mrput[i].rowTimeStamp = rowTimeStamp_;
        mrput[i].key = key;
        // Accounts for the key plus an 8-byte timestamp. The cell adds its own share below. For
        // example, a 4-byte key with qualifier "c" and a 3-byte value adds 4+8 here and 1+3+8
        // later, 24 bytes in all.
        mrput[i].rowTotalBytes += (mrput[i].key.length + SIZEOF_LONG);
        mrput[i].families = new int[mrput[i].numFamilies];
        mrput[i].keyvals = new MapRKeyValue[mrput[i].numCells];
        mrput[i].cellsPerFamily = new int[mrput[i].numFamilies];
        mrput[i].families[0] = maprHTable_.getFamilyId(defaultColumnFamily_);
        mrput[i].cellsPerFamily[0] = mrput[i].numCells;
        qualifier = entry.getKey();
        value = entry.getValue();
        // getBytes uses the platform default charset, so qualifiers with non-ASCII characters
        // encode differently across platforms.
        byte[] qualifierBytes = qualifier.getBytes();
        byte [] buffer = new byte[qualifierBytes.length + value.length];
        System.arraycopy(qualifierBytes, 0, buffer, 0, qualifierBytes.length);
        System.arraycopy(value, 0, buffer, qualifierBytes.length, value.length);
        // The buffer holds the qualifier bytes followed directly by the value bytes. The arguments
        // give the qualifier at offset 0 with its length, then the value at offset
        // qualifierBytes.length with value.length.
        mrput[i].keyvals[0] = new MapRKeyValue(buffer, 0,qualifierBytes.length,qualifierBytes.length, value.length,rowTimeStamp_ , true, true);
        mrput[i].rowTotalBytes += (qualifierBytes.length + value.length + SIZEOF_LONG);
        i++;
    }
    // All cells for the key are written in one call, so an exception thrown while building a later
    // cell means none of the earlier cells are sent.
    maprHTable_.syncPut(mrput);
  }

  /**
   * Builds the same per-cell records as Put for many rows and sends them together. Validation
   * happens inside the loop, but syncPut runs only after every entry is built, so one bad entry
   * means nothing is written.
   */
  public void BatchPut(Map<byte[], Map<String,byte[]>> keyValueMap)
    throws IOException {
    if(keyValueMap == null || keyValueMap.isEmpty()) {
        throw new IOException("Invalid keyValueMap");
    }
    List<MapRPut> mrputList = new ArrayList<>();
    for (Map.Entry<byte[], Map<String, byte[]>> kvEntry:
         keyValueMap.entrySet()){

        byte[] key = kvEntry.getKey();
        Map<String,byte[]> valueMap = kvEntry.getValue();
        // A null key or an empty or null value map anywhere aborts the whole batch with an
        // IOException.
        if (key == null || valueMap == null || valueMap.isEmpty ()){
            throw new IOException("Invalid key or valueMap in keyValueMap");
        }

        for(Map.Entry<String, byte[]> entry : valueMap.entrySet()) {
            MapRPut mrput = new MapRPut();
            mrput.numFamilies = 1;
            mrput.numCells = 1;
            mrput.type = 0;
            mrput.rowTimeStamp = rowTimeStamp_;
            mrput.key = key;
            mrput.rowTotalBytes += (mrput.key.length + SIZEOF_LONG);
            mrput.families = new int[mrput.numFamilies];
            mrput.keyvals = new MapRKeyValue[mrput.numCells];
            mrput.cellsPerFamily = new int[mrput.numFamilies];
            mrput.families[0] = maprHTable_.getFamilyId(defaultColumnFamily_);
            mrput.cellsPerFamily[0] = mrput.numCells;
            String qualifier = entry.getKey();
            byte[] value = entry.getValue();
            byte[] qualifierBytes = qualifier.getBytes();
            byte [] buffer = new byte[qualifierBytes.length + value.length];
            System.arraycopy(qualifierBytes, 0, buffer, 0, qualifierBytes.length);
            System.arraycopy(value, 0, buffer, qualifierBytes.length, value.length);
            mrput.keyvals[0] = new MapRKeyValue(buffer, 0,qualifierBytes.length, qualifierBytes.length,
                            value.length, rowTimeStamp_, true, true);
            mrput.rowTotalBytes += (qualifierBytes.length + value.length + SIZEOF_LONG);
            mrputList.add(mrput);

        }
    }
    // One syncPut covers every cell of every key in the batch.
    MapRPut[] mrputArray = mrputList.toArray(MapRPut[]::new);
    maprHTable_.syncPut(mrputArray);
  }

    /**
     * Puts each value under the default column of its key, in one batch.
     * @param keyValueMap Map<key, value>
     * @throws IOException
     */
  public void batchPut(Map<byte[], byte[]> keyValueMap)
          throws IOException {

      if(keyValueMap == null || keyValueMap.isEmpty()) {
          throw new IOException("Invalid keyValueMap");
      }
      List<MapRPut> mrputList = new ArrayList<>();

      for (Map.Entry<byte[], byte[]> entry:
              keyValueMap.entrySet()){

          // Keys are byte arrays, so the map compares them by identity. Two arrays with equal
          // contents become two separate puts. Null keys or values are not checked and fail with a
          // NullPointerException when their length is read.
          byte[] key = entry.getKey();
          byte[] value = entry.getValue();

          MapRPut mrput = new MapRPut();
          mrput.numFamilies = 1;
          mrput.numCells = 1;
          mrput.type = 0;
          mrput.rowTimeStamp = rowTimeStamp_;
          mrput.key = key;

          mrput.rowTotalBytes += (mrput.key.length + SIZEOF_LONG);
          mrput.families = new int[mrput.numFamilies];
          mrput.keyvals = new MapRKeyValue[mrput.numCells];
          mrput.cellsPerFamily = new int[mrput.numFamilies];
          mrput.families[0] = maprHTable_.getFamilyId(defaultColumnFamily_);
          mrput.cellsPerFamily[0] = mrput.numCells;
          String qualifier = defaultQualifier_;
          byte[] qualifierBytes = qualifier.getBytes();
          byte [] buffer = new byte[qualifierBytes.length + value.length];
          System.arraycopy(qualifierBytes, 0, buffer, 0, qualifierBytes.length);
          System.arraycopy(value, 0, buffer, qualifierBytes.length, value.length);
          mrput.keyvals[0] = new MapRKeyValue(buffer, 0,qualifierBytes.length,
                  qualifierBytes.length,
                  value.length, rowTimeStamp_, true, true);
          mrput.rowTotalBytes +=
                  (qualifierBytes.length + value.length + SIZEOF_LONG);
          mrputList.add(mrput);

      }
      MapRPut[] mrputArray = mrputList.toArray(MapRPut[]::new);
      maprHTable_.syncPut(mrputArray);
  }

  /**
   * Applies inserts first, then deletes each listed column with its own Delete call. If a column
   * is both inserted and listed for deletion, the delete is applied after the insert. Null or
   * empty arguments are skipped, so with nothing to do the key is never checked.
   */
  public void Put(byte[] key, Map<String, byte[]> insValueMap,
    List<String> delColumns)
    throws IOException {
    if(insValueMap != null) {
        if(insValueMap.size() > 0) {
            Put(key, insValueMap);
        }
    }
    if(delColumns != null) {

        if (delColumns.size() > 0) {
            for (String col:
                delColumns) {
                // Each column delete is a separate syncPut. A failure partway leaves the inserts
                // and any earlier deletes already applied.
                Delete(key, col);

            }
        }
    }
  }

  /**
   * Deletes a whole row. The record carries no families or cells and uses type 17, sent through
   * delete rather than syncPut.
   */
  public void Delete(byte[] key)
      throws IOException {
    if(key == null) {
      throw new IOException("Invalid key");
    }
    MapRPut mrput = new MapRPut();
    mrput.numFamilies = 0;
    mrput.numCells = 0;
    // Type 17 differs from the 0 used by puts and column deletes. The record has only key and
    // timestamp, so rowTotalBytes counts key.length + 8.
    mrput.type = 17;
    mrput.rowTimeStamp = rowTimeStamp_;
    mrput.key = key;
    mrput.rowTotalBytes += (mrput.key.length + SIZEOF_LONG);
    maprHTable_.delete (mrput);
  }

  /**
   * Deletes several rows with one delete call.
   */
  public void Delete(List<byte []> keys)
      throws IOException {
    if(keys == null || keys.isEmpty()) {
      throw new IOException("Invalid keys");
    }
    MapRPut [] mrputs = new MapRPut[keys.size()];
    for(int i = 0; i < keys.size(); i++) {
      // Every key is checked while building the array, before delete runs, so a null entry at any
      // index means no row is deleted.
      if(keys.get(i) == null) {
        throw new IOException("Invalid key at index "+i);
      }
      MapRPut mrput = new MapRPut();
      mrput.numFamilies = 0;
      mrput.numCells = 0;
      mrput.type = 17;
      mrput.rowTimeStamp = rowTimeStamp_;
      mrput.key = keys.get (i);
      mrput.rowTotalBytes += (mrput.key.length + SIZEOF_LONG);
      mrputs [i] = mrput;
    }
    maprHTable_.delete (mrputs);
  }

  /**
   * Deletes one column of the default family by sending a put-style record whose cell has the
   * column name and a zero-length value.
   */
  public void Delete(byte[] key, String colname)
    throws IOException{
    // A null or empty column name also reports "Invalid key".
    if(key == null || colname == null || colname.isEmpty()) {
        throw new IOException("Invalid key");
    }
    MapRPut mrput = new MapRPut();
    mrput.numFamilies = 1;
    mrput.numCells = 1;
    mrput.type = 0;
    mrput.rowTimeStamp = rowTimeStamp_;
    mrput.key = key;
    mrput.rowTotalBytes += (mrput.key.length + SIZEOF_LONG);
    mrput.families = new int[mrput.numFamilies];
    mrput.keyvals = new MapRKeyValue[mrput.numCells];
    mrput.cellsPerFamily = new int[mrput.numFamilies];
    mrput.families[0] = maprHTable_.getFamilyId(defaultColumnFamily_);
    mrput.cellsPerFamily[0] = mrput.numCells;
    byte[] colBytes = colname.getBytes();
    byte [] buffer = new byte[colBytes.length];
    System.arraycopy(colBytes, 0, buffer, 0, colBytes.length);
    // The nine-argument MapRKeyValue differs from the put form by a trailing extra true flag. The
    // value offset equals the name length and the value length is 0, so the buffer holds only the
    // name.
    mrput.keyvals[0] =
      new MapRKeyValue(buffer, 0,colBytes.length,
        colBytes.length, 0, rowTimeStamp_, true, true, true);
    mrput.rowTotalBytes += (colBytes.length + SIZEOF_LONG);
    maprHTable_.syncPut(mrput);
  }

  /**
   * Returns the default column's value for the key, or null when the row or column is absent. Only
   * one version is requested.
   */
  public byte[] Get(byte[] key) 
    throws IOException{
    if(key == null) {
        throw new IOException("Invalid key");
    }
    MapRGet mrget = new MapRGet();
    MapRResult mresult;
    mrget.result = new MapRResult();
    mrget.key = key;
    mrget.rowConstraint = getDefaultRowConstraint();
    mrget.setEncodedResult(false);
    maprHTable_.get(mrget, true);
    // The arena is freed right after the call, before the result is read. The value is then taken
    // from the result's bufBytes array.
    if(mrget.getArena() != 0) {
        maprHTable_.freeArena(mrget.getArena());
    }
    mresult = mrget.getResult();
    if(mresult == null || mresult.isEmpty()) {
        return null;
    }
    // The default-column constraint requests a single column, so entry 0 of the offsets and
    // lengths is that column's value. The copy covers row[valOffset, valOffset + valLength).
    byte[] row= mresult.bufBytes;
    int valOffset = mresult.valueOffsets[0];
    int valLength = mresult.valueLengths[0];
    byte [] value = Arrays.copyOfRange(row, valOffset, valOffset + valLength);
    return value;
  }
  /**
   * Fetches the default column for many keys in one batched get. It returns null when no results
   * come back. Otherwise the map is keyed by the caller's own array instances, so lookups must use
   * those same arrays.
   */
  public Map<byte [], byte []> Get(List<byte []> keys)
          throws IOException {
      if(keys == null || keys.isEmpty()) {
          throw new IOException("Invalid keys");
      }
      MapRResult[] mresults = getMaprResults(keys, true);
      if (mresults == null || mresults.length == 0){
          return null;
      }
      // Results are matched to keys by position: mresults[i] belongs to keys.get(i).
      Map<byte[], byte []> results = new HashMap<>();
      for(int i = 0; i < keys.size(); i++){
        MapRResult mresult = mresults[i];
        byte[] row= mresult.bufBytes;
        // A result without value offsets or lengths means the default column was not returned, so
        // the key maps to null rather than being omitted.
        if(mresult.valueOffsets == null || mresult.valueLengths == null
                || mresult.valueOffsets.length <= 0
                || mresult.valueLengths.length <= 0){
          // No default column in result
          results.put(keys.get(i), null);
        } else{
          int valOffset = mresult.valueOffsets[0];
          int valLength = mresult.valueLengths[0];
          byte [] value = Arrays.copyOfRange(row, valOffset, valOffset + valLength);
          results.put(keys.get (i), value);
        }
      }
      return results;
    }

    /**
     * Returns every column of the row as a name-to-value map, or null when the row is empty.
     */
    public Map<String, byte[]> MultiColumnGet(byte[] key)
        throws IOException{
        if(key == null) {
            throw new IOException("Invalid key");
        }
        MapRGet mrget = new MapRGet();
        MapRResult mresult;
        mrget.result = new MapRResult();
        mrget.key = key;
        // Passing false builds a constraint with no families or columns, so the request names no
        // column and the result may carry several.
        mrget.rowConstraint = getDefaultRowConstraint(false);
        mrget.setEncodedResult(false);
        maprHTable_.get(mrget, true);
        if(mrget.getArena() != 0) {
            maprHTable_.freeArena(mrget.getArena());
        }
        mresult = mrget.getResult();
        if(mresult == null || mresult.isEmpty()) {

            return null;
        }
        Map<String, byte[]> valueMap = new HashMap<>();
        byte[] row = mresult.bufBytes;
        int[] columnOffsets = mresult.getColumnOffsets();
        int[] columnLengths = mresult.getColumnLengths();
        int[] valueOffsets = mresult.getValueOffsets();
        int[] valueLengths = mresult.getValueLengths();

        for(int i = 0; i < columnOffsets.length; i++) {
            byte[] column = Arrays.copyOfRange(row, columnOffsets[i],
                                               columnOffsets[i] + columnLengths[i]);
            byte[] value = Arrays.copyOfRange(row, valueOffsets[i],
                                              valueOffsets[i] + valueLengths[i]);
            // Column names are decoded with the platform default charset. If two columns share a
            // name, for example the same qualifier in two families, the later one overwrites the
            // earlier.
            valueMap.put(new String(column), value);
        }

        return valueMap;
    }
    
    /**
     * Returns the timestamps of the row's cells, either for the default column only or for the
     * unrestricted constraint, or null when the row is empty.
     */
    public long[] GetTimeStamps(byte[] key, boolean getForDefaultColumn) throws IOException {
      if(key == null) {
        throw new IOException("Invalid key");
      }
      MapRResult mresult = getMaprResult (key, getForDefaultColumn);
      if(mresult == null || mresult.isEmpty()) {
        return null;
      }
      return mresult.getTimeStamps ();
    }
    
    /**
     * Single-key form of the get used by GetTimeStamps. It frees the arena before returning the
     * result, matching Get.
     */
    private MapRResult getMaprResult (byte[] key, boolean getForDefaultColumn)
      throws IOException {
      MapRGet mrget = new MapRGet();
      MapRResult mresult;
      mrget.result = new MapRResult();
      mrget.key = key;
      mrget.rowConstraint = getDefaultRowConstraint(getForDefaultColumn);
      mrget.setEncodedResult(false);
      maprHTable_.get(mrget, true);
      if(mrget.getArena() != 0) {
          maprHTable_.freeArena(mrget.getArena());
      }
      mresult = mrget.getResult();
      return mresult;
    }
    
    /**
     * Checks every key before any request is sent, so a null key at any index aborts the whole
     * batch.
     */
    private MapRResult[] getMaprResults (List<byte[]> keys, boolean getForDefaultColumn)
      throws IOException {
      MapRGet [] mgets = new MapRGet[keys.size ()];
      for(int i = 0; i < keys.size(); i++){
        if (keys.get (i) == null) {
          throw new IOException("Invalid key at index "+i);
        }
        MapRGet mrget = new MapRGet();
        mrget.result = new MapRResult();
        mrget.key = keys.get (i);
        mrget.rowConstraint = getDefaultRowConstraint(getForDefaultColumn);
        mrget.setEncodedResult(false);
        mgets [i] = mrget;
      }
      // One native call serves all requests. Every request's arena is freed afterwards, whether or
      // not its row was found.
      MapRResult [] mapRResults = maprHTable_.get (mgets, true);
      for (int i = 0; i < keys.size (); ++i) {
        MapRGet mget = mgets [i];
        if(mget.getArena() != 0) {
            maprHTable_.freeArena(mget.getArena());
        }
      }
      return mapRResults;
    }

    /**
     * Uses the default-column constraint, so existence is judged by whether that column's result
     * comes back non-empty.
     */
    public boolean Exist(byte[] key) 
    throws IOException{
    if(key == null) {
        throw new IOException("Invalid key");
    }
    MapRGet mrget = new MapRGet();
    MapRResult mresult;
    mrget.result = new MapRResult();
    mrget.key = key;
    mrget.rowConstraint = getDefaultRowConstraint();	
    mrget.setEncodedResult(false);
    maprHTable_.get(mrget, true);
    if(mrget.getArena() != 0) {
        maprHTable_.freeArena(mrget.getArena());
    }
    mresult = mrget.getResult();
    if(mresult == null || mresult.isEmpty()) {
        return false;
    }
    return true;
  }
  
  public MapRDbResultScanner getKeysScanner(byte[] startKey, byte[] endKey, boolean isDcf) 
  	  throws IOException {
	  return getScanner (startKey, endKey, isDcf, true);
  }
  
  public MapRDbResultScanner getKeysScanner (byte[] startKey, byte[] endKey)
		  throws IOException {
	  return getScanner (startKey, endKey, true, true);
  }
  
  public MapRDbResultScanner getScanner(byte[] startKey, byte[] endKey)
  	  throws IOException {
	  return getScanner(startKey, endKey, true, false);
  }

  public MapRTabletScanner getTabletScanner() throws IOException {
    return maprHTable_.getTabletScanner(false, true);
  }

  public MapRDbResultScanner getScanner(byte[] startKey, byte[] endKey, boolean isDcf)
    throws IOException {
    return getScanner (startKey, endKey, isDcf, false);
  }
  /**
   * Builds a scan over [startKey, endKey). A null bound means the table's empty start or end row,
   * so passing nulls scans the whole table.
   */
  public MapRDbResultScanner getScanner(byte[] startKey, byte[] endKey, boolean isDcf,
		 boolean onlyKeys) throws IOException {
    MapRScan maprscan = new MapRScan();
    // Each scan returns one item per batch, with caching set to Integer.MAX_VALUE.
    maprscan.batch = 1;
    maprscan.caching = Integer.MAX_VALUE;
    maprscan.startRow = startKey != null ? startKey : MapRConstants.EMPTY_START_ROW;
    maprscan.stopRow = endKey != null ? endKey : MapRConstants.EMPTY_END_ROW;
    maprscan.rowConstraint = getDefaultRowConstraint(isDcf);
    maprscan.setFlushOnRead(true);
    if (onlyKeys) {
        // lenAsVal is set on the key-only filter. The filter id is the constant printed as eight
        // hex digits, where negative ints appear as their 32-bit two's complement.
        ByteString state = Dbfilters.KeyOnlyFilterProto.newBuilder()
                           .setLenAsVal(true).build().toByteString();
	    FilterMsg filterMsg = FilterMsg.newBuilder()
                          .setId(String.format("%08x", kKeyOnlyFilter))
                          .setSerializedState(state).build();
	    maprscan.setFilter(filterMsg.toByteArray());
    }
    long scannerId = maprHTable_.getScanner(maprscan);
    MapRDbResultScanner scanner = new MapRDbResultScanner(maprscan, maprHTable_, scannerId);
    return scanner;
  }

  public MapRDbResultScanner getScanner(byte[] startKey, byte[] endKey, int uniqPrefixLen)
	    throws IOException {
	return getScanner (startKey, endKey, true, false, uniqPrefixLen);
  }

  /**
   * Chooses the filter from the two options. With both, a MUST_PASS_ALL list combines key-only and
   * unique-prefix filters. With one, that filter alone is used. With onlyKeys false and
   * uniqPrefixLen 0 or negative, no filter is set.
   */
  public MapRDbResultScanner getScanner(byte[] startKey, byte[] endKey, boolean isDcf,
	 boolean onlyKeys, int uniqPrefixLen) throws IOException {
	MapRScan maprscan = new MapRScan();
	maprscan.batch = 1;
	maprscan.caching = Integer.MAX_VALUE;
	maprscan.startRow = startKey != null ? startKey : MapRConstants.EMPTY_START_ROW;
	maprscan.stopRow = endKey != null ? endKey : MapRConstants.EMPTY_END_ROW;
	maprscan.rowConstraint = getDefaultRowConstraint(isDcf);
	maprscan.setFlushOnRead(true);
	if (onlyKeys && uniqPrefixLen > 0) {
	      maprscan.setFilter(getFilterListMsg(uniqPrefixLen).toByteArray());
	} else if (onlyKeys) {
		maprscan.setFilter(getKeyOnlyFilterMsg().toByteArray());
	} else if (uniqPrefixLen > 0) {
	    maprscan.setFilter(getUniquePrefixLenFilterMsg(uniqPrefixLen).toByteArray());
	}
	long scannerId = maprHTable_.getScanner(maprscan);
	MapRDbResultScanner scanner = new MapRDbResultScanner(maprscan, maprHTable_, scannerId);
	return scanner;
  }

  /**
   * Serializes the key-only filter state and tags it with its id, the same message the
   * four-argument getScanner builds inline.
   */
  private FilterMsg getKeyOnlyFilterMsg() {
	  ByteString state = Dbfilters.KeyOnlyFilterProto.newBuilder()
                        .setLenAsVal(true).build().toByteString();
	  return FilterMsg.newBuilder().setId(String.format("%08x", kKeyOnlyFilter))
     	  	   	      .setSerializedState(state).build();
  }

  private FilterMsg getUniquePrefixLenFilterMsg(int uniqPrefixLen) {
	  ByteString state = Dbfilters.UniquePrefixLenFilterProto.newBuilder()
                                .setUniqPrefixLen(uniqPrefixLen)
                                .build().toByteString();
	  return FilterMsg.newBuilder().setId(String.format("%08x", kUniquePrefixLenFilter))
                      .setSerializedState(state).build();
  }

  /**
   * Wraps both filters in a list whose MUST_PASS_ALL operator requires a row to pass each one,
   * then serializes the list as a filter message of its own.
   */
  private FilterMsg getFilterListMsg(int uniqPrefixLen) {
	List<FilterMsg> filterList = new ArrayList<FilterMsg>();
	filterList.add(getKeyOnlyFilterMsg());
	filterList.add(getUniquePrefixLenFilterMsg(uniqPrefixLen));
	ByteString state = Dbfilters.FilterListProto.newBuilder()
                            .setOperator(Dbfilters.FilterListProto.OperatorProto.MUST_PASS_ALL)
                            .addAllFilters(filterList)
                            .build().toByteString();
	return FilterMsg.newBuilder().setId(String.format("%08x", kFilterList))
                    .setSerializedState(state).build();
  }

  /**
   * Scans the whole key range and relies on the prefix filter to keep only rows whose keys start
   * with prefix, so the scan does not begin at the prefix.
   */
  public MapRDbResultScanner getScannerForPrefix(byte[] prefix, boolean isDcf) 
  		throws IOException {
  	MapRScan maprscan = new MapRScan();
    maprscan.batch = 1;
    maprscan.caching = Integer.MAX_VALUE;
    maprscan.startRow = MapRConstants.EMPTY_START_ROW;
    maprscan.stopRow = MapRConstants.EMPTY_END_ROW;
    maprscan.rowConstraint = getDefaultRowConstraint(isDcf);
    maprscan.setFlushOnRead(true);
    Dbfilters.PrefixFilterProto prefixMsg = Dbfilters.PrefixFilterProto.newBuilder()
                                           .setPrefix(ByteString.copyFrom(prefix))
                                           .build();
    ByteString state = prefixMsg.toByteString();
    FilterMsg filterMsg = FilterMsg.newBuilder()
                          .setId(String.format("%08x", kPrefixFilter))
                          .setSerializedState(state).build();
    maprscan.setFilter(filterMsg.toByteArray());
    long scannerId = maprHTable_.getScanner(maprscan);
    MapRDbResultScanner scanner = new MapRDbResultScanner(maprscan, maprHTable_, scannerId);
    return scanner;
  }

  /**
   * Scans the whole table, limited to cells whose timestamps fall in the given range. The bounds
   * replace the default 0 and Long.MAX_VALUE after the constraint is built.
   */
  public MapRDbResultScanner getScannerForTimeRange(long minTimestamp, long maxTimestamp, boolean isDcf)
	throws IOException {
	MapRScan maprscan = new MapRScan();
	maprscan.batch = 1;
	maprscan.caching = Integer.MAX_VALUE;
	maprscan.startRow = MapRConstants.EMPTY_START_ROW;
	maprscan.stopRow = MapRConstants.EMPTY_END_ROW;
	maprscan.rowConstraint = getDefaultRowConstraint(isDcf);
	maprscan.rowConstraint.minStamp = minTimestamp;
	maprscan.rowConstraint.maxStamp = maxTimestamp;
	maprscan.setFlushOnRead(true);
	long scannerId = maprHTable_.getScanner(maprscan);
	MapRDbResultScanner scanner = new MapRDbResultScanner(maprscan, maprHTable_, scannerId);
	return scanner;
  }
  
  private MapRRowConstraint getDefaultRowConstraint() throws IOException {
	  return getDefaultRowConstraint (true);
  }
  
  /**
   * Builds the constraint every read and scan uses, always with maxVersions 1 and the full
   * timestamp range.
   */
  private MapRRowConstraint getDefaultRowConstraint(boolean isDcf) throws IOException {
    MapRRowConstraint rc = new MapRRowConstraint();
    rc.maxVersions = 1;
    // With isDcf, the constraint names exactly one family and one column: the default family's id
    // and the default qualifier's bytes.
    if(isDcf) {	    
    	    rc.numFamilies = 1;
    	    rc.numColumns = 1;
    	    rc.families = new int[rc.numFamilies];
    	    rc.families[0] = maprHTable_.getFamilyId(defaultColumnFamily_);
    	    rc.columns = new byte[rc.numColumns][];
    	    rc.columns[0] = defaultQualifier_.getBytes();
    	    rc.columnsPerFamily = new int[rc.numFamilies];
    	    rc.columnsPerFamily[0] = 1;
    } else {
    	    // Zero counts and null arrays name no family or column, which is how MultiColumnGet
    	    // and non-default scans avoid restricting columns.
    	    rc.numFamilies = 0;
    	    rc.numColumns = 0;
    	    rc.families = null;
    	    rc.columnsPerFamily = null;
    	    rc.columns = null;
    }
    rc.minStamp = 0;
    rc.maxStamp = Long.MAX_VALUE;
    return rc;
  }
  
  private static Logger LOG = LoggerFactory.getLogger(MapRDbUtils.class);
  private MapRFileSystem maprfs_;
  private MapRHTable maprHTable_;
  private byte[] tableUuid_;
  private String defaultColumnFamily_;
  private String defaultQualifier_;
  private long rowTimeStamp_;
  /**
   * Byte size of a timestamp, added to rowTotalBytes once per row key and once per cell.
   */
  private final int SIZEOF_LONG = 8;
  private static final int kKeyOnlyFilter = -1104448491;
  private static final int kPrefixFilter = -446632872;
  private static final int kUniquePrefixLenFilter = -275881092;
  private static final int kFilterList = -1540440220;
  
  /**
   * Formats each byte as two uppercase hex digits inside brackets, treating negative bytes as
   * unsigned. For example, {10, -1} gives "[ 0x0A 0xFF ]" and an empty array gives "[ ]".
   */
  public static String printBytes(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    sb.append("[ ");
    for(byte b : bytes) {
      sb.append(String.format("0x%02X ", b));
    }
    sb.append("]");
    return sb.toString();
  }
  /**
   * Synchronized so concurrent closes do not close the handle twice.
   */
  public synchronized void close() {
    if (maprHTable_ != null) {
        try {
            maprHTable_.close();
            // The handle is cleared only after a successful close, so a later close does nothing.
            // If close throws, the exception is swallowed and the handle stays set, so another
            // close tries again.
            maprHTable_ = null;
        } catch(IOException ioe) {

        }
    }
  }

}
