// Stand-in for the IDE platform's warm-up ConsoleLog: messages of a command-line run, written to standard output and error.
package com.intellij.warmup.util;

import org.jetbrains.annotations.NotNull;

public final class ConsoleLog {
  private ConsoleLog() {
  }

  public static void info(@NotNull String message) {
    System.out.println(message);
  }

  public static void warn(@NotNull String message) {
    System.err.println("WARN: " + message);
  }
}
