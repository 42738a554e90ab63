/*
 * Maps each supported keystore format to its default file extension and a lowercase name.
 */
package com.galvitor.web.security;

import com.google.common.base.Strings;

/**
 * Keystore file types with their default file extensions.
 */
public enum KeystoreFileType {

  JKS(".jks"), PEM(".pem"), PKCS12(".p12"), BCFKS(".bcfks");

  private final String defaultFileExtension;

  private final String name;

  KeystoreFileType(String defaultFileExtension) {
    this.defaultFileExtension = defaultFileExtension;
    this.name = this.name().toLowerCase();
  }

  public static KeystoreFileType fromName(String name) {
    // Null or empty input yields null. Other input is upper-cased before lookup, so "pem" gives
    // PEM, and an unknown name throws IllegalArgumentException from valueOf.
    return Strings.isNullOrEmpty(name) ? null : KeystoreFileType.valueOf(name.toUpperCase());
  }

  public String getDefaultFileExtension() {
    return defaultFileExtension;
  }

  public String getName() {
    return name;
  }
}
