/*
 * Probes HTTP and HTTPS servers on loopback with isURLReachable. Over HTTP, a 302 to a missing
 * page and a 401 count as reachable. A 302 to the same URL, a 404, a closed port and a URL without
 * a scheme do not. The HTTPS test rewrites the client trust store as jks and then bcfks, and moves
 * the trust store password from ssl-client.xml into a credential store. It checks that each probe
 * follows the current files.
 */
package com.galvitor.baseutils;

import static com.galvitor.baseutils.URLProbingUtility.isURLReachable;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitor.web.security.SslFactory;
import com.galvitor.web.security.SslFiles;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore.PrivateKeyEntry;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.alias.CredentialProvider;
import org.apache.hadoop.security.alias.CredentialProviderFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// the HTTP cases first: the first probe of a JVM must not follow a redirect either
@TestMethodOrder(MethodOrderer.MethodName.class)
class URLProbingUtilityTest {
  /**
   * Conf dir shared by both tests, created once by SslFiles.newConf.
   */
  static Path conf;

  @BeforeAll
  static void home() throws Exception {
    conf = SslFiles.newConf();
  }

  /** Serves / (200), /auth (401), /away (302 to a missing page), /loop (302 to itself), else 404. */
  static <T extends HttpServer> T serve(T server) {
    // One handler serves every path. Responses have no body (length -1) and the exchange is closed
    // at once.
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath();
      // Absolute URL of this very request, built from the Host header, so that /loop can redirect
      // to itself.
      String self = "http://" + x.getRequestHeaders().getFirst("Host") + path;
      int code = path.equals("/") ? 200 : path.equals("/auth") ? 401 : path.equals("/away")
          || path.equals("/loop") ? 302 : 404;
      // A 401 carries a Basic challenge and every other code a Location header. That is the
      // request's own URL for /loop, and /gone otherwise, which this handler answers with 404.
      x.getResponseHeaders().add(code == 401 ? "WWW-Authenticate" : "Location",
          code == 401 ? "Basic" : path.equals("/loop") ? self : "/gone");
      x.sendResponseHeaders(code, -1);
      x.close();
    });
    server.start();
    return server;
  }

  @Test
  void a_httpAnswers() throws Exception {
    HttpServer server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    // The 302 counts as reachable even though /gone would answer 404.
    assertTrue(isURLReachable(url + "/away"));
    // A 302 pointing back at the same URL counts as unreachable.
    assertFalse(isURLReachable(url + "/loop"));
    assertTrue(isURLReachable(url + "/"));
    assertTrue(isURLReachable(url + "/auth"));
    assertFalse(isURLReachable(url + "/gone"));
    server.stop(0);
    // Binding port 0 and closing the socket at once leaves a port number with no listener, so the
    // probe can't connect.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    assertFalse(isURLReachable("http://127.0.0.1:" + closed.getLocalPort() + "/"));
    // No scheme, so the probe returns false.
    assertFalse(isURLReachable("127.0.0.1/"));
  }

  @Test
  void b_httpsWithJksAndBcfksTruststores() throws Exception {
    PrivateKeyEntry key = SslFiles.newKey(conf);
    SslFiles.writeStores(conf, key, "jks");
    SslFiles.writeXml(conf, "jks", true);
    // The JVM-wide trust store properties point at the same jks trust store just written.
    System.setProperty("javax.net.ssl.trustStore", conf.resolve("trust.jks").toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SslFactory.getSslContext()));
    int port = serve(server).getAddress().getPort();
    // localhost, the name the certificate matches according to the comment below.
    String url = "https://localhost:" + port + "/";
    assertTrue(isURLReachable(url));
    // a trusted certificate, but for localhost, not for 127.0.0.1
    assertFalse(isURLReachable("https://127.0.0.1:" + port + "/"));

    // Rewrites the stores as bcfks and points the XML at them; the next probe must pick up the
    // change.
    SslFiles.writeStores(conf, key, "bcfks");
    SslFiles.writeXml(conf, "bcfks", true);
    assertTrue(isURLReachable(url));
    // With this XML the probe fails, and it succeeds again once the credential store below holds
    // ssl.client.truststore.password.
    SslFiles.writeXml(conf, "bcfks", false);
    assertFalse(isURLReachable(url));
    Configuration c = new Configuration(false);
    // Named like SecurityHelper's default file for CRED_TRUSTSTORE with type bcfks.
    c.set(CredentialProviderFactory.CREDENTIAL_PROVIDER_PATH,
        "localbcfks://file" + conf.resolve("cred_truststore.bcfks"));
    CredentialProvider credStore = CredentialProviderFactory.getProviders(c).get(0);
    credStore.createCredentialEntry("ssl.client.truststore.password", "secret".toCharArray());
    // flush writes the new entry to the store file, so the next probe can read the password.
    credStore.flush();
    assertTrue(isURLReachable(url));
    server.stop(0);
  }
}
