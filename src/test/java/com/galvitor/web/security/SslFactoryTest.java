/*
 * Builds SSL contexts from config files that SslFiles writes under a temp mapr.home.dir/conf, and
 * for each store type runs a real TLS exchange over loopback. All tests share the one conf folder
 * and key made in @BeforeAll and overwrite the same xml files. Each test therefore writes the
 * files it needs before calling SslFactory.
 */
package com.galvitor.web.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvitor.web.security.SslConfig.SslConfigScope;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SslFactoryTest {
  static Path conf;
  static PrivateKeyEntry key;

  @BeforeAll
  static void home() throws Exception {
    conf = SslFiles.newConf();
    key = SslFiles.newKey(conf);
  }

  @Test
  void contextsFromJksPkcs12AndBcfksStoresShakeHands() throws Exception {
    for (String type : new String[] {"jks", "pkcs12", "bcfks"}) {
      SslFiles.writeStores(conf, key, type);
      SslFiles.writeXml(conf, type, true);
      // bcfks stores are expected to be served by the BouncyCastle JSSE provider, jks and pkcs12
      // by the JDK's SunJSSE.
      String jsse = type.equals("bcfks") ? "BCJSSE" : "SunJSSE";
      assertEquals(jsse, SslFactory.getKeyManagerFactory().getProvider().getName());
      assertEquals(1, SslFactory.getKeyManagerFactory().getKeyManagers().length);
      assertEquals(jsse, SslFactory.getTrustManagerFactory().getProvider().getName());

      SSLContext server = SslFactory.getSslContext();
      // The client context is requested with SCOPE_CLIENT_ONLY and trusts the certificate named in
      // ssl-client.xml; the server context presents the key from ssl-server.xml.
      SSLContext client = SslFactory.getSslContext(SslConfigScope.SCOPE_CLIENT_ONLY);
      try (SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory()
          .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        // accept and the handshake block, so the server side runs on another thread while this one
        // connects as the client.
        CompletableFuture<Integer> served = CompletableFuture.supplyAsync(() -> {
          try (Socket s = ss.accept()) {
            return s.getInputStream().read();
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
        });
        try (SSLSocket s = (SSLSocket) client.getSocketFactory()
            .createSocket(ss.getInetAddress(), ss.getLocalPort())) {
          s.getOutputStream().write(7);
          s.getOutputStream().flush();
          // getSession completes the handshake, and the server must have shown the self-signed
          // certificate from the key store.
          assertEquals(key.getCertificate(), s.getSession().getPeerCertificates()[0]);
        }
        // The byte 7 written by the client crossed the encrypted channel intact.
        assertEquals(7, served.get());
      }
    }
  }

  @Test
  void otherStoreTypesAndMissingStoresAreRefused() throws Exception {
    // An empty keys.pem with store type "pem" must be refused by getKeyManagerFactory with
    // IllegalArgumentException.
    Files.writeString(conf.resolve("keys.pem"), "");
    SslFiles.writeXml(conf, "pem", true);
    assertThrows(IllegalArgumentException.class, SslFactory::getKeyManagerFactory);
    // Removes any trust.jks an earlier test wrote, so the jks config names a missing trust store
    // and gives FileNotFoundException.
    Files.deleteIfExists(conf.resolve("trust.jks"));
    SslFiles.writeXml(conf, "jks", true);
    assertThrows(FileNotFoundException.class, SslFactory::getTrustManagerFactory);
  }

  @Test
  void processNameIsSetOnce() {
    // setProcessName returns the config for chaining; the second call leaves the first name in
    // place on the shared CONFIG.
    WebSecurityConfig.CONFIG.setProcessName("first").setProcessName("second");
    assertEquals("first", WebSecurityConfig.CONFIG.getProcessName());
  }
}
