/*
 * Looks up a password by alias in a Hadoop credential store file. The file path is built from the
 * conf dir and the store enum when none is given.
 */
package com.galvitor.security;

import com.galvitor.baseutils.Installation;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.alias.CredentialProviderFactory;

/**
 * Passwords kept in Hadoop credential store files.
 */
public class SecurityHelper {

  /**
   * Known stores. A constant's lower-cased name is the base name of its default store file.
   */
  public enum CredStore {
    CRED_TRUSTSTORE
  }

  /**
   * Returns the password stored under the alias, or null when the store has none.
   *
   * @param storeType the keystore type of the credential store file (bcfks, jceks)
   * @param credStorePath the credential store file; null for
   *     {@code <conf dir>/<credStore in lower case>.<storeType>}, e.g. conf/cred_truststore.bcfks
   */
  public static char[] getPasswordFromCredStore(CredStore credStore, String alias,
                                                String storeType, String credStorePath) {
    if (credStorePath == null) {
      credStorePath = Installation.getMaprConfDir() + File.separator
          + credStore.name().toLowerCase() + "." + storeType;
    }
    Configuration conf = new Configuration(false);
    conf.set(CredentialProviderFactory.CREDENTIAL_PROVIDER_PATH,
        "local" + storeType + "://file" + credStorePath);
    try {
      return conf.getPassword(alias);
    } catch (IOException e) {
      // Store I/O failures become unchecked, so callers need not declare IOException.
      throw new UncheckedIOException(e);
    }
  }
}
