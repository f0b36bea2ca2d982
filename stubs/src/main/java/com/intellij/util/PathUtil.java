// Stand-in for the IDE platform's PathUtil: file path helpers working on '/' or '\' separated paths.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public final class PathUtil {
  private PathUtil() {
  }

  private static int lastSeparator(@NotNull String path, int end) {
    for (int i = end - 1; i >= 0; i--) {
      char c = path.charAt(i);
      if (c == '/' || c == '\\') return i;
    }
    return -1;
  }

  private static int endWithoutSeparators(@NotNull String path) {
    int end = path.length();
    while (end > 1 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\')) end--;
    return end;
  }

  /** The last part of the path, without trailing separators. */
  public static @NotNull String getFileName(@NotNull String path) {
    int end = endWithoutSeparators(path);
    return path.substring(lastSeparator(path, end) + 1, end);
  }

  /** The path without its last part; "" when there is no separator. */
  public static @NotNull String getParentPath(@NotNull String path) {
    int end = endWithoutSeparators(path);
    int separator = lastSeparator(path, end);
    if (separator < 0) return "";
    return separator == 0 ? path.substring(0, 1) : path.substring(0, separator);
  }

  public static @Nullable String getFileExtension(@NotNull String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public static @NotNull String toSystemIndependentName(@Nullable String path) {
    return path == null ? "" : path.replace('\\', '/');
  }

  public static @NotNull String toSystemDependentName(@Nullable String path) {
    return path == null ? "" : path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  /** The path with "." parts dropped and ".." parts taken back, in '/' form. */
  public static @Nullable String getCanonicalPath(@Nullable String path) {
    if (path == null) return null;
    String independent = toSystemIndependentName(path);
    boolean absolute = independent.startsWith("/");
    java.util.Deque<String> parts = new java.util.ArrayDeque<>();
    for (String part : independent.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) parts.removeLast();
      else parts.addLast(part);
    }
    return (absolute ? "/" : "") + String.join("/", parts);
  }

  /** The path of a local file given as a path or a "jar!/entry" path: the part before "!". */
  public static @NotNull String getLocalPath(@NotNull String path) {
    int bang = path.indexOf("!/");
    return toSystemDependentName(bang < 0 ? path : path.substring(0, bang));
  }

  public static @Nullable String getJarPathForClass(@NotNull Class<?> aClass) {
    java.security.CodeSource source = aClass.getProtectionDomain().getCodeSource();
    return source == null || source.getLocation() == null ? null : new File(source.getLocation().getPath()).getPath();
  }

  /** The file on the local disk that an archive entry's file stands in; a file of no archive is itself. */
  public static com.intellij.openapi.vfs.VirtualFile getLocalFile(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
    return file;
  }

  /** Whether the name can be a file name: not empty, no slashes, no NUL, not "." or "..". */
  public static boolean isValidFileName(@NotNull String fileName) {
    if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) return false;
    for (char c : fileName.toCharArray()) {
      if (c == '/' || c == '\\' || c == 0) return false;
    }
    return true;
  }

  /** The path as shown to the user: a "file://" URL loses its prefix and gets the system's separators. */
  public static @NotNull String toPresentableUrl(@NotNull String url) {
    String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
    return toSystemDependentName(path);
  }
}
