/*
 * Probes whether an HTTP or HTTPS URL answers in a way that indicates a live server.
 * isURLReachable builds its connection through createConnection, which hands HTTPS URLs to
 * createSecureConnection. That method applies the client-scope SSL settings from WebSecurityConfig
 * and, for a BCFKS trust store, a Bouncy Castle FIPS TLS context. Every HTTPS connection gets
 * MapRHostnameVerifier, which adds a certificate-chain shape check after standard hostname
 * matching. Any failure is logged and reported as false rather than thrown.
 */
package com.galvitor.baseutils;

import com.galvitor.security.FipsLoader;
import com.galvitor.security.SecurityHelper;
import com.galvitor.web.security.SslConfig;
import com.galvitor.web.security.WebSecurityConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to test URL for reachability with SSL.
 */
public class URLProbingUtility {
    private static final Logger LOG = LoggerFactory.getLogger(URLProbingUtility.class);

    /**
     * Compared case-sensitively with the configured trust store type, so only this exact lowercase
     * value selects the FIPS branch.
     */
    private static final String BCFKS_FIPS_STORE_TYPE  = "bcfks";
    private static final String DEFAULT_TRUSTSTORE_TYPE = "jks";

    private static final SslConfig.SslConfigScope SCOPE_CLIENT_ONLY = SslConfig.SslConfigScope.SCOPE_CLIENT_ONLY;

    /**
     * Protocol matching ignores case; anything else, such as ftp, throws IllegalArgumentException,
     * which isURLReachable turns into false.
     */
    private static HttpURLConnection createConnection(URL url) throws Exception {
        String protocol = url.getProtocol();
        if ("http".equalsIgnoreCase(protocol)) {
            return (HttpURLConnection) url.openConnection();
        } else if ("https".equalsIgnoreCase(protocol)) {
            return createSecureConnection(url);
        } else {
            throw new IllegalArgumentException("URL has to be either http or https. No other formats are supported");
        }
    }

    private static HttpsURLConnection createSecureConnection(URL url) throws Exception {
        LOG.debug("Creating secure connection to: {}", url.toString());

        // get the "client" only SSL configuration.
        SslConfig sslConfig = WebSecurityConfig.CONFIG.getSslConfig(SCOPE_CLIENT_ONLY);

        // A null type falls back to jks, which takes the default-JSSE branch below.
        String trustStoreType = sslConfig.getClientTruststoreType();
        if (trustStoreType == null) {
            trustStoreType = DEFAULT_TRUSTSTORE_TYPE;
        }

        // Opening does not connect yet, so the socket factory and verifier set below still apply
        // to the handshake.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        if (trustStoreType.equals(BCFKS_FIPS_STORE_TYPE)) {
            LOG.debug("Trust store type is BCFKS. Using BC FIPS provider");
            // Providers must be registered before the BCJSSE and BCFIPS lookups below, or those
            // getInstance calls fail with NoSuchProviderException.
            FipsLoader.loadFipsProviders();
            String trustStoreLocation = sslConfig.getClientTruststoreLocation();
            if (trustStoreLocation == null) {
                throw new FileNotFoundException("Missing value for attribute ssl.client.truststore.location");
            }

            // A configured password wins; otherwise the credential store is asked, and a null from
            // both aborts with InvalidParameterException.
            char[] truststorePassword = sslConfig.getClientTruststorePassword();
            if (truststorePassword == null) {
                truststorePassword = SecurityHelper.getPasswordFromCredStore(SecurityHelper.CredStore.CRED_TRUSTSTORE,
                        "ssl.client.truststore.password", trustStoreType, null);
                if (truststorePassword == null) {
                    throw new InvalidParameterException("Missing value for attribute ssl.client.truststore.password");
                }
            }

            LOG.debug("Setting trust store at {}", trustStoreLocation);
            File trustStoreFile = new File(trustStoreLocation);
            // KeyStore.getInstance(File, char[]) detects the store format from the file content,
            // not from trustStoreType.
            KeyStore trustStore = KeyStore.getInstance(trustStoreFile, truststorePassword);

            SSLContext sslContext = SSLContext.getInstance("TLS", "BCJSSE");
            LOG.debug("Adding BCJSSE SSL context");
            KeyManagerFactory keyMgrFact = KeyManagerFactory.getInstance("PKIX", "BCJSSE");
            // The same store and password feed both the key manager and the trust manager, so any
            // private key in the store can be offered as a client certificate.
            keyMgrFact.init(trustStore, truststorePassword);
            TrustManagerFactory trustMgrFact = TrustManagerFactory.getInstance("PKIX", "BCJSSE");
            trustMgrFact.init(trustStore);
            // The random source comes from the BCFIPS provider's DEFAULT algorithm.
            sslContext.init(keyMgrFact.getKeyManagers(), trustMgrFact.getTrustManagers(),
                    SecureRandom.getInstance("DEFAULT", "BCFIPS"));
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
        } else {
            // Here the connection keeps the JVM's default socket factory, so trust comes from the
            // standard javax.net.ssl settings.
            LOG.debug("Using default SSL configuration for non-FIPS mode");
        }
        // Set on both branches, replacing the default verifier for this connection only.
        conn.setHostnameVerifier(new MapRHostnameVerifier());

        return conn;
    }

    /**
     * Custom hostname verifier which, for a certificate that names the hostname, accepts a self
     * signed certificate or a three-certificate chain whose issuers match automatically.
     */
    private static class MapRHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // A fresh DefaultHostnameVerifier checks the name against the certificate first; a
            // mismatch rejects regardless of the chain.
            if (!new DefaultHostnameVerifier().verify(hostname, session)) {
                LOG.warn("Peer certificate does not match the hostname {}", hostname);
                return false;
            }
            try {
                X509Certificate[] chain = (X509Certificate[]) session.getPeerCertificates();
                String subject = chain[0].getSubjectX500Principal().getName();
                String issuer = chain[0].getIssuerX500Principal().getName();
                // A single certificate whose issuer equals its subject is treated as self-signed.
                if (chain.length == 1 && issuer.equals(subject)) {
                    LOG.debug("Accepting self signed certificate automatically.");
                    return true;
                }
                // For exactly three certificates, chain[2] must carry CA basic constraints
                // (getBasicConstraints returns -1 for a non-CA), and each issuer name must equal
                // the next certificate's subject; chains of two, or of four or more, fall through
                // to rejection.
                if (chain.length == 3
                        && chain[2].getBasicConstraints() != -1
                        && issuer.equals(chain[1].getSubjectX500Principal().getName())
                        && chain[1].getIssuerX500Principal().getName().equals(
                        chain[2].getSubjectX500Principal().getName())) {
                    LOG.debug("Accepting signed certificate automatically.");
                    return true;
                }
                LOG.warn("Peer certificate has failed verification. SubjectDN is: {}", subject);
                return false;
            } catch (SSLPeerUnverifiedException e) {
                LOG.error("Unexpected SSL handshake issue", e);
                return false;
            }
        }
    }

    /**
     * Checks if a given URL is reachable.
     * Supports following URL formats:
     * http://somewhere.example
     * https://somewhere.example
     * If previous does not contain port number 80 (http) or 443(https) will be used respectively.
     */
    public static boolean isURLReachable(String testUrl) {
        try {
            URL url = new URL(testUrl);
            final HttpURLConnection connection = createConnection(url);
            // Only the connect phase is bounded, at 15 seconds; no read timeout is set.
            connection.setConnectTimeout(15 * 1000); // set default connect timeout

            // disable automatically following redirections.
            connection.setInstanceFollowRedirects(false);

            // getResponseCode sends the request, so connection and handshake failures surface here
            // as IOException.
            int responseCode = connection.getResponseCode();
            // Only 200 counts among 2xx codes; e.g. 204 falls through to the error log and returns
            // false.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else if (responseCode >= 300 && responseCode < 400) {
                // check if there is a "Location" header field. If yes, we have redirected location
                String newUrl = connection.getHeaderField("Location");
                if (newUrl != null) {
                    // A loop is detected only by an exact string match with the original URL; a
                    // 3xx with a different Location counts as reachable without being followed.
                    if (newUrl.equals(testUrl)) {
                        LOG.error("Redirection loop detected. URL redirects to itself.");
                        return false;
                    }
                    return true;
                }
            } else if (responseCode >= 400 && responseCode < 500) {
                // check if an authentication is required. It still means that server is up and running but
                // requires authentication.
                Map<String, List<String>> headers = connection.getHeaderFields();
                // Header names compare case-insensitively, and the null key HttpURLConnection uses
                // for the status line just fails equalsIgnoreCase; e.g. 401 with WWW-Authenticate
                // returns true, a bare 404 returns false.
                if (headers.keySet().stream().anyMatch("WWW-Authenticate"::equalsIgnoreCase)) {
                    LOG.warn(testUrl + " requires authentication");
                    return true;
                }
            }


            // Reached by 3xx without Location, 4xx without the challenge header, 5xx and 2xx codes
            // other than 200.
            LOG.error("URL: " + testUrl + " returns invalid code: " + responseCode);
            return false;
        } catch (MalformedURLException e) {
            LOG.error("URL: " + testUrl + " is malformed", e);
            return false;
        } catch (IOException x) {
            LOG.error("URL: " + testUrl + " can not be reached", x);
            return false;
        } catch (Exception e) {
            LOG.error("Unexpected error occurred while checking URL: " + testUrl, e);
            return false;
        }
    }

    public static void main(String[] args) {
        // With no argument, nothing is printed.
        if (args == null || args.length == 0) {
            return;
        }
        System.out.println(isURLReachable(args[0]));
    }
}
