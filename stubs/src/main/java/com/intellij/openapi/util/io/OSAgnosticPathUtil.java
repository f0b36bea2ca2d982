// Stand-in for the IDE platform's OSAgnosticPathUtil: path checks that treat Windows and Unix paths alike.
package com.intellij.openapi.util.io;

public final class OSAgnosticPathUtil {
  private OSAgnosticPathUtil() {
  }

  /** Whether the path starts with a drive letter and a colon, as "C:" does. */
  public static boolean startsWithWindowsDrive(String path) {
    return path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':';
  }

  /** Absolute on some system: "/x", "\\server\x" or "C:/x" ("C:\x"). */
  public static boolean isAbsolute(String path) {
    return path.startsWith("/") || path.startsWith("\\\\") ||
           startsWithWindowsDrive(path) && path.length() > 2 && (path.charAt(2) == '/' || path.charAt(2) == '\\');
  }
}
