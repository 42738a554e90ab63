package com.galvitor.fs.jni;

public class MapRScan {
  public byte[] startRow;
  public byte[] stopRow;
  public MapRRowConstraint rowConstraint;
  public int batch;
  public int caching;
  private boolean flushOnRead;
  private byte[] filter;

  public void setFlushOnRead(boolean flushOnRead) {
    this.flushOnRead = flushOnRead;
  }

  /**
   * A serialized FilterMsg, or null for no filter.
   */
  public void setFilter(byte[] filter) {
    this.filter = filter;
  }

  public byte[] getFilter() {
    return filter;
  }
}
