package com.galvitor.fs.tables;

public class TableProperties {
  private final byte[] uuid;

  public TableProperties(byte[] uuid) {
    this.uuid = uuid;
  }

  public byte[] getUuid() {
    return uuid;
  }
}
