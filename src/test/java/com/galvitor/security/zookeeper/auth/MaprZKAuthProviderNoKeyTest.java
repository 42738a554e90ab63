/*
 * Checks that MaprZKAuthProvider's constructor throws InstantiationException while the cldb key
 * file property is unset.
 */
package com.galvitor.security.zookeeper.auth;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MaprZKAuthProviderNoKeyTest {

  @Test
  void refusesToStartWithoutTheKeyFileProperty() {
    // zookeeper.mapr.cldbkeyfile.location is unset in this JVM
    assertThrows(InstantiationException.class, MaprZKAuthProvider::new);
  }
}
