// Stand-in for the IDE platform's Logger: writes to java.util.logging.
package com.intellij.openapi.diagnostic;

public class Logger {
  private final java.util.logging.Logger myLogger;

  private Logger(String name) {
    myLogger = java.util.logging.Logger.getLogger(name);
  }

  public static Logger getInstance(Class<?> aClass) {
    return new Logger(aClass.getName());
  }

  public void info(String message) {
    myLogger.info(message);
  }

  public void debug(String message) {
    myLogger.fine(message);
  }

  public void debug(Throwable t) {
    myLogger.log(java.util.logging.Level.FINE, "", t);
  }

  public boolean isDebugEnabled() {
    return myLogger.isLoggable(java.util.logging.Level.FINE);
  }
}
