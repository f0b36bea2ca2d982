// Stand-in for the IDE platform's FileUtilRt: path text helpers.
package com.intellij.openapi.util.io;

public final class FileUtilRt {
  private FileUtilRt() {
  }

  // Both kinds of slash become the given separator.
  public static String toSystemDependentName(String path, char separatorChar) {
    return path.replace('/', separatorChar).replace('\\', separatorChar);
  }

  /** The part of the file name after the last dot, or "" when there is none. */
  public static String getExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }

  /** The file name without the part from the last dot on. */
  public static String getNameWithoutExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? fileName : fileName.substring(0, dot);
  }
}
