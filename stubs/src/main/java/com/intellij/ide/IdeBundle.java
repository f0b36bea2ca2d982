// Stand-in for the IDE platform's IdeBundle: general IDE messages (the key itself stands for the text).
package com.intellij.ide;

public final class IdeBundle {
  private IdeBundle() {
  }

  public static String message(String key, Object... params) {
    return key;
  }
}
