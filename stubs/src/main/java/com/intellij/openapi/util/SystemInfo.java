// Stand-in for the IDE platform's SystemInfo: facts about the operating system it runs on.
package com.intellij.openapi.util;

public final class SystemInfo {
  public static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");
  public static final boolean isMac = System.getProperty("os.name", "").startsWith("Mac");
  /** Windows and macOS file systems ignore case by default. */
  public static final boolean isFileSystemCaseSensitive = !isWindows && !isMac;

  private SystemInfo() {
  }

}
