// Stand-in for the IDE platform's ExecutionBundle: run/debug messages (the key itself stands for the text).
package com.intellij.execution;

public final class ExecutionBundle {
  private ExecutionBundle() {
  }

  public static String message(String key, Object... params) {
    return key;
  }
}
