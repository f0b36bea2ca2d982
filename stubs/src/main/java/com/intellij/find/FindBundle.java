// Stand-in for the IDE platform's FindBundle: find/replace messages (the key itself stands for the text).
package com.intellij.find;

public final class FindBundle {
  private FindBundle() {
  }

  public static String message(String key, Object... params) {
    return key;
  }
}
