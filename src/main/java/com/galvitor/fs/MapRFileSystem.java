package com.galvitor.fs;

import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

public class MapRFileSystem {

  public TableProperties getTableProperties(Path tablePath) throws IOException {
    throw new UnsupportedOperationException("table client: issue tables");
  }
}
