package com.galvitor.fs.jni;

/**
 * One cell of a put: the column and value sit in one buffer at their offsets.
 */
public class MapRKeyValue {
  public byte[] buffer;
  public int columnOffset;
  public int columnLength;
  public int valueOffset;
  public int valueLength;
  public long timeStamp;
  public boolean hasColumn;
  public boolean hasValue;
  public boolean isDelete;

  public MapRKeyValue(byte[] buffer, int columnOffset, int columnLength, int valueOffset,
                      int valueLength, long timeStamp, boolean hasColumn, boolean hasValue) {
    this(buffer, columnOffset, columnLength, valueOffset, valueLength, timeStamp, hasColumn,
        hasValue, false);
  }

  /**
   * With isDelete set the cell deletes its column instead of writing a value.
   */
  public MapRKeyValue(byte[] buffer, int columnOffset, int columnLength, int valueOffset,
                      int valueLength, long timeStamp, boolean hasColumn, boolean hasValue,
                      boolean isDelete) {
    this.buffer = buffer;
    this.columnOffset = columnOffset;
    this.columnLength = columnLength;
    this.valueOffset = valueOffset;
    this.valueLength = valueLength;
    this.timeStamp = timeStamp;
    this.hasColumn = hasColumn;
    this.hasValue = hasValue;
    this.isDelete = isDelete;
  }
}
