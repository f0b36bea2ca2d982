// Stand-in for the IDE platform's Clock: the current time in milliseconds.
package com.intellij.openapi.util;

public final class Clock {
  private Clock() {
  }

  public static long getTime() {
    return System.currentTimeMillis();
  }
}
