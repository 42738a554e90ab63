package com.galvitor.fs.jni;

/**
 * A row mutation: cells grouped by family, or with type 17 and no cells a delete of the row.
 */
public class MapRPut {
  public byte[] key;
  public int type;
  public long rowTimeStamp;
  public int numFamilies;
  public int numCells;
  public int[] families;
  public int[] cellsPerFamily;
  public MapRKeyValue[] keyvals;
  public long rowTotalBytes;
}
