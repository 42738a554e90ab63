package com.galvitor.fs;

/**
 * Loads the native security library once; later calls do nothing.
 */
public class ShimLoader {

  public static final String LIBRARY_NAME = "GalvitorSecurity";

  private static boolean loaded = false;

  public static synchronized void load() {
    if (!loaded) {
      System.loadLibrary(LIBRARY_NAME);
      loaded = true;
    }
  }
}
