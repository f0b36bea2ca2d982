// Stand-in for the IDE platform's PlatformUtils: which IDE product runs (here: not the Java IDE's paid edition).
package com.intellij.util;

public class PlatformUtils {
  public static boolean isIdeaUltimate() {
    return false;
  }
}
