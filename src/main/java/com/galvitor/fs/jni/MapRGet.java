package com.galvitor.fs.jni;

public class MapRGet {
  public byte[] key;
  public MapRRowConstraint rowConstraint;
  public MapRResult result;
  private boolean encodedResult;
  private long arena;

  public void setEncodedResult(boolean encodedResult) {
    this.encodedResult = encodedResult;
  }

  /**
   * The native memory that holds the result; 0 when the result lives on the Java heap.
   */
  public long getArena() {
    return arena;
  }

  public MapRResult getResult() {
    return result;
  }
}
