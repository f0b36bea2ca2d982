// Stand-in for the IDE platform's PathUtil: the file name of a path or URL.
package com.intellij.util;

public final class PathUtil {
  private PathUtil() {
  }

  public static String getFileName(String path) {
    String p = path.endsWith("/") || path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
    if (p.endsWith("!")) p = p.substring(0, p.length() - 1);
    int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
    return p.substring(i + 1);
  }
}
