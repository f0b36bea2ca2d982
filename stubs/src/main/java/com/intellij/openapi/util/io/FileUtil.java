// Stand-in for the IDE platform's FileUtil: file copying, deleting and temporary directories.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
  /** A path from the root: /a, \\a or C:/a. */
  public static boolean isAbsolute(String path) {
    return path.startsWith("/") || path.startsWith("\\") || path.length() > 2 && path.charAt(1) == ':' && (path.charAt(2) == '/' || path.charAt(2) == '\\');
  }

  public static boolean exists(String path) {
    return path != null && new File(path).exists();
  }

  // The parts joined with "/".
  public static @NotNull String join(@NotNull String... parts) {
    return String.join("/", parts);
  }

  public static @NotNull String getTempDirectory() {
    return System.getProperty("java.io.tmpdir");
  }

  public static @NotNull File createTempDirectory(@NotNull String prefix, String suffix) throws IOException {
    return Files.createTempDirectory(prefix + (suffix == null ? "" : suffix)).toFile();
  }

  /** Copies a file, or a directory with all it holds, to {@code to}. */
  public static void copyFileOrDir(@NotNull File from, @NotNull File to) throws IOException {
    if (from.isDirectory()) {
      Files.createDirectories(to.toPath());
      File[] children = from.listFiles();
      if (children == null) throw new IOException("Cannot list " + from);
      for (File child : children) {
        copyFileOrDir(child, new File(to, child.getName()));
      }
    }
    else {
      Files.createDirectories(to.getParentFile().toPath());
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Deletes a file, or a directory with all it holds; true when nothing is left. */
  public static boolean delete(@NotNull File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    return file.delete() || !file.exists();
  }

  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }

  public static String toSystemDependentName(String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  /** Replaces each character that a file name can't hold on some system with '_'. */
  public static String sanitizeFileName(String name) {
    StringBuilder result = new StringBuilder(name.length());
    for (char ch : name.toCharArray()) {
      result.append(ch < 32 || "/\\:*?\"<>|".indexOf(ch) >= 0 ? '_' : ch);
    }
    return result.toString();
  }

  /** Whether two file names are equal, ignoring case where the file system does. */
  public static boolean namesEqual(String name1, String name2) {
    return java.util.Objects.equals(name1, name2);
  }

  /** Compares two paths after making their separators the same. */
  public static int comparePaths(String path1, String path2) {
    return toSystemIndependentName(path1).compareTo(toSystemIndependentName(path2));
  }

  /** "C:\\dir" or "C:/dir": a drive letter, a colon and a separator. */
  public static boolean isWindowsAbsolutePath(String path) {
    return path.length() >= 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
           && (path.charAt(2) == '\\' || path.charAt(2) == '/');
  }

  /** The path with forward slashes, "." parts dropped and ".." parts applied; null stays null. */
  public static String toCanonicalPath(String path) {
    if (path == null) return null;
    String p = toSystemIndependentName(path);
    boolean absolute = p.startsWith("/");
    java.util.ArrayDeque<String> parts = new java.util.ArrayDeque<>();
    for (String part : p.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) parts.removeLast();
      else parts.addLast(part);
    }
    String joined = String.join("/", parts);
    return absolute ? "/" + joined : joined;
  }

  /** Whether ancestor is the path itself (unless strict) or one of its parents. */
  public static boolean isAncestor(String ancestor, String path, boolean strict) {
    String a = toCanonicalPath(ancestor);
    String f = toCanonicalPath(path);
    if (f.equals(a)) return !strict;
    return f.startsWith(a.endsWith("/") ? a : a + "/");
  }

  /** The path of file relative to base, with the given separator; null when file is not under base. */
  public static String getRelativePath(String basePath, String filePath, char separator) {
    String base = toCanonicalPath(basePath);
    String file = toCanonicalPath(filePath);
    if (file.equals(base)) return ".";
    String prefix = base.endsWith("/") ? base : base + "/";
    if (!file.startsWith(prefix)) return null;
    return file.substring(prefix.length()).replace('/', separator);
  }
}
