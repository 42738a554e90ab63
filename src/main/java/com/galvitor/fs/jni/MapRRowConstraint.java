package com.galvitor.fs.jni;

/**
 * What a get or scan reads of a row: families and their columns (none means all), versions and a
 * time range.
 */
public class MapRRowConstraint {
  public int numFamilies;
  public int numColumns;
  public int[] families;
  public int[] columnsPerFamily;
  public byte[][] columns;
  public int maxVersions;
  public long minStamp;
  public long maxStamp;
}
