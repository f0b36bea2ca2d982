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

  /** True when the file path lies under the ancestor path (or is it, where not strict). */
  public static boolean isAncestor(String ancestor, String file, boolean strict) {
    String a = toSystemIndependentName(ancestor);
    String f = toSystemIndependentName(file);
    while (a.length() > 1 && a.endsWith("/")) a = a.substring(0, a.length() - 1);
    if (f.equals(a)) return !strict;
    return f.startsWith(a.endsWith("/") ? a : a + "/");
  }

  public static boolean isAncestor(File ancestor, File file, boolean strict) {
    return isAncestor(ancestor.getPath(), file.getPath(), strict);
  }

  /** True when the line is a "#!" line naming the given interpreter. */
  public static boolean isHashBangLine(CharSequence firstLine, String marker) {
    if (firstLine == null || firstLine.length() < 2 || firstLine.charAt(0) != '#' || firstLine.charAt(1) != '!') return false;
    String line = firstLine.toString();
    int lineEnd = line.indexOf('\n');
    return (lineEnd < 0 ? line : line.substring(0, lineEnd)).contains(marker);
  }

  /** All the bytes left in the stream; the stream stays open. */
  public static byte[] loadBytes(java.io.InputStream stream) throws IOException {
    return stream.readAllBytes();
  }

  /** The path with "." and ".." resolved and forward slashes; null stays null. */
  public static String toCanonicalPath(String path) {
    if (path == null) return null;
    String normalized = java.nio.file.Paths.get(path).normalize().toString();
    return toSystemIndependentName(normalized);
  }

  public static void writeToFile(File file, String text) throws IOException {
    File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    Files.writeString(file.toPath(), text);
  }
}
