package com.galvitor.security;

public class SecurityHelper {

  public enum CredStore {
    CRED_TRUSTSTORE
  }

  public static char[] getPasswordFromCredStore(CredStore credStore, String alias,
                                                String storeType, String credStorePath) {
    throw new UnsupportedOperationException("credential store: issue ssl");
  }
}
