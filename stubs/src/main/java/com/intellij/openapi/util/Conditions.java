// Stand-in for the IDE platform's Conditions: common conditions.
package com.intellij.openapi.util;

public final class Conditions {
  private Conditions() {
  }

  public static <T> Condition<T> notNull() {
    return t -> t != null;
  }
}
