package com.galvitor.fs;

import java.io.IOException;

public class MapRTabletScanner {

  public byte[][] next() throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }
}
