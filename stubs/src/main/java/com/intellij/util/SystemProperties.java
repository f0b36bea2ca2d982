// Stand-in for the IDE platform's SystemProperties: Java system properties by name.
package com.intellij.util;

public final class SystemProperties {
  private SystemProperties() {
  }

  public static String getUserName() {
    return System.getProperty("user.name");
  }
}
