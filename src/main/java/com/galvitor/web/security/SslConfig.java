/*
 * Abstract source of trust store and keystore settings. Subclasses supply location, type and
 * passwords as plain values, and this class maps the type strings to KeystoreFileType.
 */
package com.galvitor.web.security;

/**
 * Where the SSL key and trust stores are and how to open them.
 */
public abstract class SslConfig {

  public enum SslConfigScope {
    /** The client trust store and the server keystore. */
    SCOPE_ALL,
    /** The client trust store only. */
    SCOPE_CLIENT_ONLY
  }

  public abstract String getClientTruststoreLocation();

  public abstract String getClientTruststoreType();

  public abstract char[] getClientTruststorePassword();

  /**
   * Derived from the type string on every call, so subclasses only implement the string getter.
   */
  public KeystoreFileType getClientTruststoreFileType() {
    return KeystoreFileType.fromName(getClientTruststoreType());
  }

  public abstract String getServerKeystoreLocation();

  public abstract String getServerKeystoreType();

  public abstract char[] getServerKeystorePassword();

  public abstract char[] getServerKeyPassword();

  public KeystoreFileType getServerKeystoreFileType() {
    return KeystoreFileType.fromName(getServerKeystoreType());
  }

  /**
   * In XmlSslConfig this zeroes the password arrays the getters return, so read the passwords
   * before closing.
   */
  public abstract void close();
}
