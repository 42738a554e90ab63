/*
 * Reads a user's uid and group ids by running the id command and parsing its output as integers.
 */
package com.galvitor.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Unix identity of a user, read from the `id` command.
 */
public class UnixUserGroupHelper {

  public String getLoggedinUsername() {
    // Taken from the JVM's user.name property, not from the id command.
    return System.getProperty("user.name");
  }

  public int getUserId(String username) {
    return Integer.parseInt(id("-u", username).trim());
  }

  public int[] getGroups(String username) {
    // Splits on any run of whitespace. For example, "1000 27 100\n" trimmed gives [1000, 27, 100];
    // a non-numeric token throws NumberFormatException.
    return Arrays.stream(id("-G", username).trim().split("\\s+")).mapToInt(Integer::parseInt)
        .toArray();
  }

  private static String id(String option, String username) {
    try {
      // stderr is merged into stdout so that id's error message ends up in the exception below.
      Process p = new ProcessBuilder("id", option, username).redirectErrorStream(true).start();
      try (InputStream in = p.getInputStream()) {
        // The output is read to the end before waitFor, so the child can't stall on a full pipe
        // while we wait.
        String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
          throw new IllegalArgumentException("id " + option + " " + username + ": " + out.trim());
        }
        return out;
      }
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException("Unable to run id for " + username, e);
    }
  }
}
