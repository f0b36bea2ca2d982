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

  public boolean assertTrue(boolean value) {
    if (!value) myLogger.severe("Assertion failed");
    return value;
  }

  public void info(String message) {
    myLogger.info(message);
  }

  public void debug(String message) {
    myLogger.fine(message);
  }

  public void debug(Throwable t) {
    myLogger.log(Level.FINE, "", t);
  }

  public void warn(Throwable t) {
    myLogger.log(Level.WARNING, String.valueOf(t), t);
  }

  public void error(Throwable t) {
    myLogger.log(Level.SEVERE, String.valueOf(t), t);
  }

  public void error(String message, String... details) {
    myLogger.severe(details.length == 0 ? message : message + " " + String.join(" ", details));
  }

  public boolean assertTrue(boolean value, String message) {
    if (!value) myLogger.severe("Assertion failed: " + message);
    return value;
  }

  public boolean isDebugEnabled() {
    return myLogger.isLoggable(Level.FINE);
  }

  public static @NotNull Logger getInstance(@NotNull String category) {
    return new Logger(category);
  }

  public void warn(String message) {
    myLogger.warning(message);
  }

  public void warn(String message, Throwable t) {
    myLogger.log(Level.WARNING, message, t);
  }

  public void error(Object message) {
    myLogger.severe(String.valueOf(message));
  }

  public void error(String message) {
    myLogger.severe(message);
  }

  public void error(String message, Throwable t) {
    myLogger.log(Level.SEVERE, message, t);
  }

  public boolean isTraceEnabled() {
    return myLogger.isLoggable(Level.FINEST);
  }

  public void trace(String message) {
    myLogger.finest(message);
  }

  /**
   * In this stub the attachments are dropped and only the message and throwable are logged, while
   * the IDE sends them along with the error report.
   */
  public void error(String message, Throwable t, Attachment... attachments) {
    myLogger.log(Level.SEVERE, message, t);
  }


  public void debug(String message, Throwable t) {
    myLogger.log(Level.FINE, message, t);
  }

  public void info(String message, Throwable t) {
    myLogger.log(Level.INFO, message, t);
  }

  public void info(Throwable t) {
    myLogger.log(Level.INFO, String.valueOf(t), t);
  }
}
