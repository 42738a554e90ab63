/*
 * Reads every setting once, in the constructor, into final fields, so later edits to the XML files
 * are not seen by an existing instance. With SCOPE_CLIENT_ONLY, ssl-server.xml is never added: the
 * server locations and passwords come back null and the server type falls back to jks. close
 * zeroes the three password arrays in place. The getters hand out those same arrays, so any
 * reference a caller kept is wiped too.
 */
package com.galvitor.web.security;

import com.galvitor.baseutils.Installation;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * The SSL config of ssl-client.xml (the client trust store) and, for SCOPE_ALL, ssl-server.xml
 * (the server keystore) in the conf dir. Passwords are read through Configuration.getPassword, so
 * a credential provider named by hadoop.security.credential.provider.path serves them too.
 */
public class XmlSslConfig extends SslConfig {

  /**
   * Used when a file sets no store type, for both the client and the server store.
   */
  private static final String DEFAULT_STORE_TYPE = "jks";

  private final String clientTruststoreLocation;
  private final String clientTruststoreType;
  private final char[] clientTruststorePassword;
  private final String serverKeystoreLocation;
  private final String serverKeystoreType;
  private final char[] serverKeystorePassword;
  private final char[] serverKeyPassword;

  public XmlSslConfig(SslConfigScope scope) {
    // false means no Hadoop default resources are loaded, so only keys from the two named files
    // apply.
    Configuration conf = new Configuration(false);
    conf.addResource(new Path(Installation.getMaprConfDir() + File.separator + "ssl-client.xml"));
    if (scope == SslConfigScope.SCOPE_ALL) {
      // Added after ssl-client.xml, so for a key set in both files Configuration takes this file's
      // value.
      conf.addResource(
          new Path(Installation.getMaprConfDir() + File.separator + "ssl-server.xml"));
    }
    try {
      // Null when the key is absent; the type keys fall back to jks instead.
      clientTruststoreLocation = conf.get("ssl.client.truststore.location");
      clientTruststoreType = conf.get("ssl.client.truststore.type", DEFAULT_STORE_TYPE);
      // Null when neither a credential provider nor the XML holds the key.
      clientTruststorePassword = conf.getPassword("ssl.client.truststore.password");
      serverKeystoreLocation = conf.get("ssl.server.keystore.location");
      serverKeystoreType = conf.get("ssl.server.keystore.type", DEFAULT_STORE_TYPE);
      serverKeystorePassword = conf.getPassword("ssl.server.keystore.password");
      serverKeyPassword = conf.getPassword("ssl.server.keystore.keypassword");
    } catch (IOException e) {
      // java.lang.SecurityException is unchecked, so the constructor declares nothing; the
      // IOException is kept as the cause.
      throw new SecurityException("Unable to read the SSL config", e);
    }
  }

  @Override
  public String getClientTruststoreLocation() {
    return clientTruststoreLocation;
  }

  @Override
  public String getClientTruststoreType() {
    return clientTruststoreType;
  }

  @Override
  public char[] getClientTruststorePassword() {
    // Returns the field itself, not a copy, and close zeroes it.
    return clientTruststorePassword;
  }

  @Override
  public String getServerKeystoreLocation() {
    return serverKeystoreLocation;
  }

  @Override
  public String getServerKeystoreType() {
    return serverKeystoreType;
  }

  @Override
  public char[] getServerKeystorePassword() {
    return serverKeystorePassword;
  }

  @Override
  public char[] getServerKeyPassword() {
    return serverKeyPassword;
  }

  /** Wipes the passwords. */
  @Override
  public void close() {
    for (char[] password :
        new char[][] {clientTruststorePassword, serverKeystorePassword, serverKeyPassword}) {
      // Skips passwords the files didn't set.
      if (password != null) {
        Arrays.fill(password, '\0');
      }
    }
  }
}
