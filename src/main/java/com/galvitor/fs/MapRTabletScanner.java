package com.galvitor.fs;

import java.util.Iterator;
import java.util.List;

/**
 * The tablets of a table in key order, each as its start and end key (empty at an open end).
 */
public class MapRTabletScanner {
  private final Iterator<byte[][]> tablets;

  MapRTabletScanner(List<byte[][]> tablets) {
    this.tablets = tablets.iterator();
  }

  /**
   * The next tablet's start and end key, or null after the last.
   */
  public byte[][] next() {
    return tablets.hasNext() ? tablets.next() : null;
  }
}
