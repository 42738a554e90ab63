package com.galvitor.fs;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.IOException;

public class MapRDbResultScanner {

  public MapRDbResultScanner(MapRScan scan, MapRHTable table, long scannerId) {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public MapRResult next() throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public void close() {
    throw new UnsupportedOperationException("table client: issue tables");
  }
}
