package com.galvitor.fs.jni;

/**
 * The cells of one row: columns and values sit in bufBytes at their offsets.
 */
public class MapRResult {
  public byte[] key;
  public byte[] bufBytes;
  public int[] columnOffsets;
  public int[] columnLengths;
  public int[] valueOffsets;
  public int[] valueLengths;
  public long[] timeStamps;

  public boolean isEmpty() {
    return valueOffsets == null || valueOffsets.length == 0;
  }

  public byte[] getKey() {
    return key;
  }

  public int[] getColumnOffsets() {
    return columnOffsets;
  }

  public int[] getColumnLengths() {
    return columnLengths;
  }

  public int[] getValueOffsets() {
    return valueOffsets;
  }

  public int[] getValueLengths() {
    return valueLengths;
  }

  public long[] getTimeStamps() {
    return timeStamps;
  }
}
