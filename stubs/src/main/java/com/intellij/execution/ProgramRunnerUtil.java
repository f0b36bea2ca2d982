// Stand-in for the IDE platform's ProgramRunnerUtil: helpers for run configuration names.
package com.intellij.execution;

public final class ProgramRunnerUtil {
  private static final int MAX_LENGTH = 40;

  private ProgramRunnerUtil() {
  }

  /** The name cut to fit a menu item (with room left for toBeAdded more characters), ending in "...". */
  public static String shortenName(String name, int toBeAdded) {
    if (name == null) return "";
    int max = MAX_LENGTH - toBeAdded;
    return name.length() <= max ? name : name.substring(0, Math.max(0, max - 3)) + "...";
  }
}
