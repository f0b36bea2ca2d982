// Stand-in for the IDE platform's Platform: the family of operating system.
package com.intellij.execution;

public enum Platform {
  WINDOWS, UNIX;

  public static Platform current() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? WINDOWS : UNIX;
  }
}
