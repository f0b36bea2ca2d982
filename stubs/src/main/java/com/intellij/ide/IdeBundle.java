// Stand-in for the IDE platform's IdeBundle: the IDE's general messages (the key itself stands for the text).
package com.intellij.ide;

public final class IdeBundle {
  private IdeBundle() {
  }

  public static String message(String key, Object... params) {
    return key;
  }
}
