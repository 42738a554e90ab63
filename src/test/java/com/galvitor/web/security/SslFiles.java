/*
 * Makes the files the SSL tests read. newConf comes first, since it sets mapr.home.dir, which
 * locates the conf folder. newKey then makes one self-signed key with the JDK's keytool. For each
 * store type, writeStores puts that key and its certificate into keys.TYPE and trust.TYPE, and
 * writeXml writes the two config files naming exactly those paths.
 */
package com.galvitor.web.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvitor.security.FipsLoader;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;

/** Key material and SSL config files for the SSL tests; every password is "secret". */
public class SslFiles {
  /**
   * The one password used for every store and key, matching the "secret" given to keytool and
   * written into the xml.
   */
  static final char[] PW = "secret".toCharArray();

  /** Makes a home folder, names it by mapr.home.dir and returns its conf dir. */
  public static Path newConf() throws Exception {
    Path home = Files.createTempDirectory("home");
    // A JVM-wide property, so every later test in the same JVM uses this home.
    System.setProperty("mapr.home.dir", home.toString());
    return Files.createDirectories(home.resolve("conf"));
  }

  /** A self-signed RSA key for CN=localhost, made by keytool. */
  public static PrivateKeyEntry newKey(Path dir) throws Exception {
    String jks = dir.resolve("gen.jks").toString();
    // waitFor blocks until keytool ends, and a nonzero exit code fails the caller at once.
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keyalg", "RSA", "-dname", "CN=localhost", "-alias", "k", "-storetype", "jks", "-keystore",
        jks, "-storepass", "secret", "-keypass", "secret").start().waitFor());
    // This getInstance overload finds the store type from the file itself.
    return (PrivateKeyEntry) KeyStore.getInstance(new java.io.File(jks), PW)
        .getEntry("k", new PasswordProtection(PW));
  }

  /** Writes conf/keys.type (the key) and conf/trust.type (its certificate). */
  public static void writeStores(Path conf, PrivateKeyEntry key, String type) throws Exception {
    // Registers the FIPS providers before getInstance, so a type such as the bcfks used in the
    // tests can be found.
    FipsLoader.loadFipsProviders();
    KeyStore keys = KeyStore.getInstance(type);
    KeyStore trust = KeyStore.getInstance(type);
    // load(null, null) makes an empty store, which must come before any entry is set.
    keys.load(null, null);
    trust.load(null, null);
    keys.setEntry("k", key, new PasswordProtection(PW));
    // The trust store holds only the certificate, as a trusted entry, and no private key.
    trust.setCertificateEntry("k", key.getCertificate());
    for (KeyStore ks : new KeyStore[] {keys, trust}) {
      // The identity check against keys picks the file name, so each store goes to its own file.
      try (OutputStream out = Files.newOutputStream(conf.resolve((ks == keys ? "keys." : "trust.") + type))) {
        ks.store(out, PW);
      }
    }
  }

  /** Writes ssl-server.xml and ssl-client.xml naming those stores; no client password if !clientPw. */
  public static void writeXml(Path conf, String type, boolean clientPw) throws Exception {
    Files.writeString(conf.resolve("ssl-server.xml"), "<configuration>"
        + p("server.keystore.location", conf.resolve("keys." + type)) + p("server.keystore.type", type)
        + p("server.keystore.password", "secret") + p("server.keystore.keypassword", "secret")
        + "</configuration>");
    // The client file names only a trust store and no key store.
    Files.writeString(conf.resolve("ssl-client.xml"), "<configuration>"
        + p("client.truststore.location", conf.resolve("trust." + type)) + p("client.truststore.type", type)
        + (clientPw ? p("client.truststore.password", "secret") : "") + "</configuration>");
  }

  /**
   * Wraps one value as a property element named "ssl." plus name; the value goes in through
   * toString without escaping, so a Path prints as its path.
   */
  private static String p(String name, Object value) {
    return "<property><name>ssl." + name + "</name><value>" + value + "</value></property>";
  }
}
