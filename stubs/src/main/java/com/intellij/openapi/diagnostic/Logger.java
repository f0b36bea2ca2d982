// Stand-in for the IDE platform's Logger: writes to java.util.logging.
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.NotNull;

import java.util.logging.Level;

public class Logger {
  private final java.util.logging.Logger myLogger;

  private Logger(@NotNull String name) {
    myLogger = java.util.logging.Logger.getLogger(name);
  }

  public static @NotNull Logger getInstance(@NotNull Class<?> aClass) {
    return new Logger(aClass.getName());
  }

  public void info(String message) {
    myLogger.info(message);
  }

  public void warn(Throwable t) {
    myLogger.log(Level.WARNING, String.valueOf(t), t);
  }
}
