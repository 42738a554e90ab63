/*
 * Runs KeyCloakUserGroupHelper against a live Keycloak realm reached through KEYCLOAK_URL,
 * checking lookups of uid, username, a user's gids, gid and group name. It also checks the failure
 * values for unknown entries or a wrong client secret, that lookups close their sockets, and that
 * answers are cached for the lifetime passed to the constructor. Tests that read the cache, or
 * must not, build their own helper with new; the others share the one from getInstance. The
 * expected ids (alice 1001, bob 1002, carol 1003, dev 2001, ops 2002, qa 2003) must match the
 * realm file.
 */
package com.galvitor.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.json.JSONException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against the Keycloak that .ci/keycloak starts with src/test/resources/keycloak/realm.json. */
class KeyCloakUserGroupHelperTest {

  /**
   * Realm name appended to KEYCLOAK_URL as url/realms/REALM in every endpoint these tests build.
   */
  private static final String REALM = "security-test";
  private static String url;

  @BeforeAll
  static void keycloak() {
    url = System.getenv("KEYCLOAK_URL");
    // On CI a missing KEYCLOAK_URL fails the run; elsewhere the assumption below skips every test
    // in the class instead.
    assertFalse(url == null && "true".equals(System.getenv("CI")), "KEYCLOAK_URL is not set");
    assumeTrue(url != null, "KEYCLOAK_URL is not set: start Keycloak as the README says");
  }

  /**
   * Points the helper at url/realms/REALM with client "security-lib" and the given secret, then
   * returns the same helper so a call can wrap the constructor.
   */
  private static KeyCloakUserGroupHelper setUp(KeyCloakUserGroupHelper h, String secret) {
    h.setKeyCloakUrlandRealm(url + "/realms/" + REALM);
    h.setkeyCloakClientId("security-lib");
    h.setkeyCloakClientSecret(secret);
    return h;
  }

  @Test
  void usersByNameAndByUid() {
    KeyCloakUserGroupHelper h = setUp(KeyCloakUserGroupHelper.getInstance(60), "test-secret");
    assertEquals(1001, h.getUserId("alice"));
    // A name with an '@' resolves too, here to carol's uid 1003.
    assertEquals(1003, h.getUserId("carol@example.com"));
    assertEquals("bob", h.getUsername(1002));
  }

  @Test
  void groupsOfAUserAndGroupsByNameAndByGid() {
    KeyCloakUserGroupHelper h = setUp(KeyCloakUserGroupHelper.getInstance(60), "test-secret");
    int[] gids = h.getGroups("alice");
    // The test does not rely on the order getGroups returns, so it sorts before comparing.
    Arrays.sort(gids);
    assertArrayEquals(new int[] {2001, 2002}, gids);
    assertEquals(2002, h.getGroupId("ops"));
    // qa has no members: only the scan of all groups finds it, past contractors, which has no gid
    assertEquals("qa", h.getGroupname(2003));
  }

  @Test
  void lookupsLeaveNoConnectionOpen() throws Exception {
    // A fresh helper with an empty cache, so all three lookups really go to Keycloak and open
    // sockets.
    KeyCloakUserGroupHelper h = setUp(new KeyCloakUserGroupHelper(60), "test-secret");
    long before = openSockets();
    assertEquals(1001, h.getUserId("alice"));
    assertEquals(2, h.getGroups("alice").length);
    assertEquals("qa", h.getGroupname(2003));
    // One socket more than before is tolerated; any more means a lookup left its connection open.
    assertTrue(openSockets() <= before + 1, before + " sockets before, " + openSockets() + " after");
  }

  /**
   * Counts this process's open descriptors that are sockets by listing /proc/self/fd, so it works
   * only where that folder exists, as on Linux.
   */
  private static long openSockets() throws IOException {
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
      return fds.filter(fd -> {
        try {
          // A socket's descriptor link reads as "socket:" followed by an inode in brackets.
          return Files.readSymbolicLink(fd).toString().startsWith("socket:");
        } catch (IOException e) {
          return false; // closed meanwhile
        }
      }).count();
    }
  }

  @Test
  void unknownNamesAndIdsAndAWrongSecretGiveTheFailureValues() {
    KeyCloakUserGroupHelper h = setUp(KeyCloakUserGroupHelper.getInstance(60), "test-secret");
    // Failure values differ by method: -2 for an unknown user, -1 for an unknown group, "" for an
    // unknown uid or gid, and null, not an empty array, from getGroups.
    assertEquals(-2, h.getUserId("nobody"));
    assertEquals(-2, h.getUserId("service-account-security-lib")); // a user without uid
    assertEquals("", h.getUsername(9999));
    assertNull(h.getGroups("nobody"));
    assertEquals(-1, h.getGroupId("nogroup"));
    assertEquals("", h.getGroupname(9999));

    // A fresh helper, so the shared one's cache cannot answer; a wrong secret gives the same
    // failure values as entries that do not exist.
    KeyCloakUserGroupHelper wrong = setUp(new KeyCloakUserGroupHelper(60), "wrong");
    assertEquals(-2, wrong.getUserId("alice"));
    assertEquals("", wrong.getUsername(1001));
    assertNull(wrong.getGroups("alice"));
    assertEquals(-1, wrong.getGroupId("dev"));
    assertEquals("", wrong.getGroupname(2001));
  }

  @Test
  void aSecondLookupIsServedFromTheCacheUntilItExpires() throws Exception {
    // Fills a fresh cache with these four lookups; after the secret is spoiled, only cached
    // entries can still give real answers.
    KeyCloakUserGroupHelper h = setUp(new KeyCloakUserGroupHelper(60), "test-secret");
    assertEquals(1002, h.getUserId("bob"));
    assertEquals("alice", h.getUsername(1001));
    assertArrayEquals(new int[] {2001}, h.getGroups("bob")); // contractors has no gid
    assertEquals("dev", h.getGroupname(2001));
    h.setkeyCloakClientSecret("wrong"); // Keycloak gives nothing from here on
    assertEquals(1002, h.getUserId("bob"));
    assertEquals("alice", h.getUsername(1001));
    assertArrayEquals(new int[] {2001}, h.getGroups("bob"));
    assertEquals(2001, h.getGroupId("dev")); // put there by getGroups
    assertEquals("ops", h.getGroupname(2002)); // put there by the scan
    // alice was only looked up by uid, and that entry does not serve a lookup by name, so this
    // goes to Keycloak with the wrong secret and fails.
    assertEquals(-2, h.getUserId("alice"));

    // With a lifetime of 1, waiting 1100 ms is enough for bob's cached uid to expire, so the
    // lookup reaches Keycloak with the wrong secret and gets -2.
    KeyCloakUserGroupHelper shortLived = setUp(new KeyCloakUserGroupHelper(1), "test-secret");
    assertEquals(1002, shortLived.getUserId("bob"));
    shortLived.setkeyCloakClientSecret("wrong");
    Thread.sleep(1100);
    assertEquals(-2, shortLived.getUserId("bob"));
  }

  @Test
  void aJsonArrayOfNumberStringsBecomesInts() {
    // The input must be a JSON array of strings: a non-numeric string throws
    // NumberFormatException, and a bare number throws JSONException.
    assertArrayEquals(new int[] {10, 20},
        KeyCloakUserGroupHelper.convertStringToIntArray("[\"10\",\"20\"]"));
    assertThrows(NumberFormatException.class,
        () -> KeyCloakUserGroupHelper.convertStringToIntArray("[\"x\"]"));
    assertThrows(JSONException.class, () -> KeyCloakUserGroupHelper.convertStringToIntArray("[10]"));
  }

  @Test
  void anEndpointSplitsAtItsLastTwoSlashes() {
    // The endpoint U/realms/security-test splits into URL U and realm security-test, so the
    // "realms" segment is dropped.
    KeyCloakUserGroupHelper h =
        new KeyCloakUserGroupHelper(url + "/realms/" + REALM, "security-lib", "test-secret");
    assertEquals(url, h.getkeyCloakUrl());
    assertEquals(REALM, h.getkeyCloakRealm());
    // With only one '/', even a leading one, getUrlAndRealm does not split and returns the whole
    // input as the single element.
    assertArrayEquals(new String[] {"host/realm"}, h.getUrlAndRealm("host/realm", "/"));
    assertArrayEquals(new String[] {"/realm"}, h.getUrlAndRealm("/realm", "/"));
    // fewer than two '/': URL and realm stay as they were
    h.setKeyCloakUrlandRealm("host/realm");
    assertEquals(url, h.getkeyCloakUrl());
    assertEquals(REALM, h.getkeyCloakRealm());
  }
}
