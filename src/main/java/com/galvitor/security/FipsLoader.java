/*
 * Registers the BouncyCastle FIPS crypto provider, then a JSSE provider built on it, each only if
 * no provider of that name is already present.
 */
package com.galvitor.security;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * Registers the BC FIPS providers: BCFIPS (crypto, BCFKS stores) and BCJSSE (TLS) over it.
 */
public class FipsLoader {

  public static synchronized void loadFipsProviders() {
    // synchronized keeps two threads from both passing this check and adding the same provider
    // twice.
    if (java.security.Security.getProvider("BCFIPS") == null) {
      java.security.Security.addProvider(new BouncyCastleFipsProvider());
    }
    if (java.security.Security.getProvider("BCJSSE") == null) {
      // addProvider appends at the lowest free position, so when both are added here BCJSSE ranks
      // after BCFIPS.
      java.security.Security.addProvider(new BouncyCastleJsseProvider("fips:BCFIPS"));
    }
  }
}
