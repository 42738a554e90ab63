/*
 * Builds TLS contexts and PKIX key and trust manager factories from the SslConfig that
 * WebSecurityConfig.CONFIG hands out for a scope. Each public method gets a fresh config, uses it,
 * and closes it in a finally block whether or not building succeeded. The trust side reads the
 * client truststore. The key side, used only for SCOPE_ALL, reads the server keystore. The store's
 * file type chooses the JSSE provider.
 */
package com.galvitor.web.security;

import com.galvitor.security.FipsLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that creates the SslContext used for TLS/SSL secured communication.
 *
 */
public class SslFactory {

  private static final Logger log = LoggerFactory.getLogger(SslFactory.class);

  private SslFactory() {
  }

  public static SSLContext getSslContext() throws Exception {
    return getSslContext(SslConfig.SslConfigScope.SCOPE_ALL);
  }

  /**
   * Key managers are built only for SCOPE_ALL. Other scopes pass null key managers to init, so the
   * context holds only trust material.
   */
  public static SSLContext getSslContext(SslConfig.SslConfigScope scope) throws Exception {
    SslConfig sslConfig = WebSecurityConfig.CONFIG.getSslConfig(scope);
    try {
      TrustManagerFactory tmf = getTrustManagerFactoryImpl(sslConfig);
      Provider provider = tmf.getProvider();

      TrustManager[] tms = tmf.getTrustManagers();

      SecureRandom random = new SecureRandom();
      KeyManager[] kms =
          (scope == SslConfig.SslConfigScope.SCOPE_ALL)
              ? getKeyManagerFactoryImpl(sslConfig).getKeyManagers()
              : null;

      // Uses the trust manager factory's provider, so a BCFKS truststore gives a BCJSSE context.
      SSLContext sslContext = SSLContext.getInstance("TLS", provider);
      sslContext.init(kms, tms, random);

      return sslContext;
    } finally {
      // Guards the close in case the config lookup returned null.
      if (sslConfig != null) {
        sslConfig.close();
      }
    }
  }

  /**
   * Returns the KeyManagerFactory built from the server keystore.
   *
   * @return the KeyManagerFactory
   * @throws FileNotFoundException If the server keystore file does not exist.
   */
  public static KeyManagerFactory getKeyManagerFactory() throws Exception {
    SslConfig sslConfig = WebSecurityConfig.CONFIG.getSslConfig(SslConfig.SslConfigScope.SCOPE_ALL);
    try {
      return getKeyManagerFactoryImpl(sslConfig);
    } finally {
      if (sslConfig != null) {
        sslConfig.close();
      }
    }
  }

  /**
   * Returns the TrustManagerFactory built from the client trust store.
   *
   * @return the TrustManagerFactory
   * @throws FileNotFoundException If the client trust store file does not exist.
   */
  public static TrustManagerFactory getTrustManagerFactory() throws Exception {
    SslConfig sslConfig =
        WebSecurityConfig.CONFIG.getSslConfig(SslConfig.SslConfigScope.SCOPE_CLIENT_ONLY);
    try {
      return getTrustManagerFactoryImpl(sslConfig);
    } finally {
      if (sslConfig != null) {
        sslConfig.close();
      }
    }
  }

  /**
   * Throws FileNotFoundException before opening the store when the path does not exist. A wrong
   * password or type fails later, in load or init.
   */
  private static KeyManagerFactory getKeyManagerFactoryImpl(SslConfig sslConfig) throws Exception {
    final String keystoreType = sslConfig.getServerKeystoreType();
    final String keystoreFilePath = sslConfig.getServerKeystoreLocation();

    final File keystoreFile = new File(keystoreFilePath);
    if (!keystoreFile.exists()) {
      throw new FileNotFoundException(
          "Unable to find or load the server keystore file" + keystoreFile);
    }

    log.debug(
        "Initializing Java KeyManagerFactory with keystore '{}', type '{}', algorithm '{}'.",
        keystoreFile,
        keystoreType,
        "PKIX");
    final String provider = getProvider(sslConfig.getServerKeystoreFileType());
    // The store type comes from getServerKeystoreType, while the provider came from
    // getServerKeystoreFileType; the two are read separately.
    final KeyStore ksKeys = KeyStore.getInstance(keystoreType);
    final char[] keyStorePassphrase = sslConfig.getServerKeystorePassword();
    try (FileInputStream keystoreStream = new FileInputStream(keystoreFile)) {
      ksKeys.load(keystoreStream, /* password */ keyStorePassphrase);
    }
    final KeyManagerFactory kmf =
        KeyManagerFactory.getInstance("PKIX", provider);
    // The key password is read apart from the keystore password that opened the file.
    final char[] keyPassphrase = sslConfig.getServerKeyPassword();
    kmf.init(ksKeys, keyPassphrase);

    return kmf;
  }

  private static TrustManagerFactory getTrustManagerFactoryImpl(SslConfig sslConfig)
      throws Exception {

    final String trustStoreType = sslConfig.getClientTruststoreType();
    final String trustStoreFilePath = sslConfig.getClientTruststoreLocation();

    final File trustStoreFile = new File(trustStoreFilePath);

    if (!trustStoreFile.exists()) {
      throw new FileNotFoundException(
          "Unable to find or load the client trust store file" + trustStoreFile);
    }

    log.debug(
        "Initializing Java TrustManagerFactory with trust store '{}', type '{}', algorithm '{}'.",
        trustStoreFile,
        trustStoreType,
        "PKIX");

    final String provider = getProvider(sslConfig.getClientTruststoreFileType());
    final KeyStore trustStore = KeyStore.getInstance(trustStoreType);
    final char[] trustStorePassphrase = sslConfig.getClientTruststorePassword();
    try (FileInputStream trustStoreStream = new FileInputStream(trustStoreFile)) {
      trustStore.load(trustStoreStream, trustStorePassphrase);
    }

    final TrustManagerFactory tmf =
        TrustManagerFactory.getInstance("PKIX", provider);
    // Trust material needs no key password; init takes only the loaded store.
    tmf.init(trustStore);

    return tmf;
  }

  /**
   * JKS and PKCS12 map to SunJSSE. BCFKS loads the FIPS providers before naming BCJSSE. PEM falls
   * to default and throws. A null type throws NullPointerException at the switch.
   */
  private static String getProvider(KeystoreFileType storeFileType) {
    switch (storeFileType) {
      case JKS:
      case PKCS12:
        return "SunJSSE";
      case BCFKS:
        {
          FipsLoader.loadFipsProviders();
          return "BCJSSE";
        }
      default:
        throw new IllegalArgumentException("Unsupported Java Keystore type: " + storeFileType);
    }
  }
}
