/*
 * Narrows MaprSecurityException to the no-ticket case, passing only a message up.
 */
package com.galvitor.security;

/**
 * Thrown when no ticket can be had to authenticate to a secure cluster.
 */
public class MaprSecurityAuthException extends MaprSecurityException {

  public MaprSecurityAuthException(String message) {
    super(message);
  }
}
