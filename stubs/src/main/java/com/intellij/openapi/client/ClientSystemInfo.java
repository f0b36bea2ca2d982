// Stand-in for the IDE platform's ClientSystemInfo: the operating system of the machine the user works on (this one).
package com.intellij.openapi.client;

public final class ClientSystemInfo {
  private ClientSystemInfo() {
  }

  public static boolean isWindows() {
    return System.getProperty("os.name", "").startsWith("Windows");
  }
}
