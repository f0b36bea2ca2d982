// Stand-in for the IDE platform's IdempotenceChecker: checks that cached computations repeat; its trace log is off here.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class IdempotenceChecker {
  private IdempotenceChecker() {
  }

  public static boolean isLoggingEnabled() {
    return false;
  }

  public static void logTrace(@NotNull String message) {
  }
}
