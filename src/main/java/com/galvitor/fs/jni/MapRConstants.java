package com.galvitor.fs.jni;

public class MapRConstants {
  /** An empty start row opens the scan range at the first row. */
  public static final byte[] EMPTY_START_ROW = new byte[0];
  /** An empty end row opens the scan range at the last row. */
  public static final byte[] EMPTY_END_ROW = new byte[0];
}
