// Stand-in for the IDE platform's Logger: writes to java.util.logging.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public class Logger {
  private final java.util.logging.Logger myLogger;

  private Logger(String name) {
    myLogger = java.util.logging.Logger.getLogger(name);
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  public static Logger getInstance(Class<?> clazz) {
    return new Logger(clazz.getName());
  }

  public void debug(String message) {
    myLogger.fine(message);
  }

  public void info(String message) {
    myLogger.info(message);
  }

  public void warn(Throwable t) {
    myLogger.log(Level.WARNING, String.valueOf(t), t);
  }

  public void warn(String message) {
    myLogger.warning(message);
  }

  public void error(Throwable t) {
    myLogger.log(Level.SEVERE, String.valueOf(t), t);
  }

  public void error(String message) {
    myLogger.severe(message);
  }
}
