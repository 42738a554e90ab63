package com.galvitor.security;

public class FipsLoader {

  public static void loadFipsProviders() {
    throw new UnsupportedOperationException("FIPS providers: issue ssl");
  }
}
