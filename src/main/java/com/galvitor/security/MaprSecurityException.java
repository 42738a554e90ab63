/*
 * Checked base exception for the security calls, carrying only a message.
 */
package com.galvitor.security;

public class MaprSecurityException extends Exception {

  public MaprSecurityException(String message) {
    super(message);
  }
}
