package com.galvitor.baseutils.cldbutils;

public class CLDBRpcCommonUtilsException extends Exception {

  public CLDBRpcCommonUtilsException(String message) {
    super(message);
  }
}
