package com.galvitor.fs;

import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class MapRHTable {

  public MapRHTable() {
    this(null);
  }

  public MapRHTable(MapRFileSystem maprfs) {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public void init(Configuration conf, Path tablePath) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public MapRFileSystem getMapRFS() {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public int getFamilyId(String family) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public void syncPut(MapRPut put) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public void syncPut(MapRPut[] puts) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public void delete(MapRPut put) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public void delete(MapRPut[] puts) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public void get(MapRGet get, boolean flushOnRead) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public MapRResult[] get(MapRGet[] gets, boolean flushOnRead) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public void freeArena(long arena) {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public long getScanner(MapRScan scan) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public MapRTabletScanner getTabletScanner(boolean a, boolean b) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }

  public void close() throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }
}
