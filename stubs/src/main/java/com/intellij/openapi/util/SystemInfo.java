// Stand-in for the IDE platform's SystemInfo: facts about the operating system it runs on.
package com.intellij.openapi.util;

public final class SystemInfo {
  public static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");

  private SystemInfo() {
  }

  public static final boolean isMac = System.getProperty("os.name", "").startsWith("Mac");

  /** Whether file names differ by case, as on Linux (not on Windows and macOS by default). */
  public static final boolean isFileSystemCaseSensitive = !isWindows && !isMac;
}
