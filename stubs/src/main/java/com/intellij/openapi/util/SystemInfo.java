// Stand-in for the IDE platform's SystemInfo: facts about the operating system it runs on.
package com.intellij.openapi.util;

public final class SystemInfo {
  public static final boolean isFileSystemCaseSensitive = !System.getProperty("os.name", "").startsWith("Windows") &&
                                                          !System.getProperty("os.name", "").startsWith("Mac");
  public static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");
  public static final boolean isMac = System.getProperty("os.name", "").startsWith("Mac");

  private SystemInfo() {
  }
}
