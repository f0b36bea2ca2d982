// Stand-in for the IDE platform's PlatformUtils: which IDE product runs (here: not the Java IDE's paid edition).
package com.intellij.util;

public class PlatformUtils {
  /** Whether the running product is the PHP-first IDE; here no product runs. */
  public static boolean isPhpStorm() {
    return false;
  }

  public static boolean isIdeaUltimate() {
    return false;
  }

  public static boolean isWebStorm() {
    return false;
  }

  /** Whether the code runs as the backend of the Fleet editor; never here. */
  public static boolean isFleetBackend() {
    return false;
  }
}
