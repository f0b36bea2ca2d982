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

  /** As isAbsolute, and false for null. */
  public static boolean isAbsoluteFilePath(String path) {
    return path != null && isAbsolute(path);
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

  public static @NotNull File createTempDirectory(@NotNull String prefix, String suffix, boolean deleteOnExit) throws IOException {
    File dir = createTempDirectory(prefix, suffix);
    if (deleteOnExit) dir.deleteOnExit();
    return dir;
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
    // A symbolic link goes, not what it leads to.
    File[] children = java.nio.file.Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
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

  public static boolean createParentDirs(@NotNull File file) {
    File parent = file.getParentFile();
    return parent == null || parent.isDirectory() || parent.mkdirs();
  }

  public static void copy(@NotNull java.io.InputStream in, @NotNull java.io.OutputStream out) throws IOException {
    in.transferTo(out);
  }

  public static boolean setLastModified(@NotNull File file, long timeStamp) {
    return file.setLastModified(timeStamp);
  }

  public static byte @NotNull [] loadBytes(@NotNull java.io.InputStream in, int length) throws IOException {
    return in.readNBytes(length);
  }

  /** The first file prefix.ext, prefix1.ext, prefix2.ext ... in the folder that does not exist. */
  @NotNull
  public static File findSequentNonexistentFile(@NotNull File parent, @NotNull String prefix, @NotNull String extension) {
    String ext = extension.isEmpty() ? "" : "." + extension;
    File file = new File(parent, prefix + ext);
    for (int i = 1; file.exists(); i++) {
      file = new File(parent, prefix + i + ext);
    }
    return file;
  }

  /** The path of file below base, with the given separator; null when base does not hold it. */
  public static @org.jetbrains.annotations.Nullable String getRelativePath(String basePath, @NotNull String filePath, char separator) {
    String base = toSystemIndependentName(basePath);
    String file = toSystemIndependentName(filePath);
    if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
    if (file.equals(base)) return ".";
    if (!file.startsWith(base + "/")) return null;
    return file.substring(base.length() + 1).replace('/', separator);
  }

  public static @org.jetbrains.annotations.Nullable String getRelativePath(@NotNull File base, @NotNull File file) {
    return getRelativePath(base.getPath(), file.getPath(), File.separatorChar);
  }

  /** Whether ancestor is the path itself (unless strict) or one of its parent folders. */
  /** The deepest folder both paths lie in, or null when they share none. */
  public static java.nio.file.Path findAncestor(@NotNull java.nio.file.Path first, @NotNull java.nio.file.Path second) {
    java.nio.file.Path ancestor = first.normalize();
    java.nio.file.Path other = second.normalize();
    while (ancestor != null && !other.startsWith(ancestor)) {
      ancestor = ancestor.getParent();
    }
    return ancestor;
  }

  public static boolean isAncestor(@NotNull String ancestor, @NotNull String path, boolean strict) {
    String a = toSystemIndependentName(ancestor);
    String p = toSystemIndependentName(path);
    if (a.endsWith("/")) a = a.substring(0, a.length() - 1);
    if (p.equals(a)) return !strict;
    return p.startsWith(a + "/");
  }

  public static boolean isAncestor(@NotNull File ancestor, @NotNull File file, boolean strict) {
    return isAncestor(ancestor.getPath(), file.getPath(), strict);
  }

  public static boolean pathsEqual(@org.jetbrains.annotations.Nullable String path1, @org.jetbrains.annotations.Nullable String path2) {
    if (path1 == null || path2 == null) return path1 == path2;
    return toSystemIndependentName(path1).equals(toSystemIndependentName(path2));
  }

  public static @NotNull String getNameWithoutExtension(@NotNull String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public static @NotNull String getNameWithoutExtension(@NotNull File file) {
    return getNameWithoutExtension(file.getName());
  }

  public static void writeToFile(@NotNull File file, @NotNull String text) throws IOException {
    File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    java.nio.file.Files.writeString(file.toPath(), text);
  }

  public static void copyDir(@NotNull File from, @NotNull File to) throws IOException {
    copyFileOrDir(from, to);
  }

  /** The path with "." and "name/.." parts removed and '/' between names; null stays null. */
  public static @org.jetbrains.annotations.Nullable String toCanonicalPath(@org.jetbrains.annotations.Nullable String path) {
    if (path == null) return null;
    String p = toSystemIndependentName(path);
    java.util.Deque<String> parts = new java.util.ArrayDeque<>();
    for (String part : p.split("/", -1)) {
      if (part.equals(".")) continue;
      if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().isEmpty() && !parts.peekLast().equals("..")) {
        parts.removeLast();
        continue;
      }
      parts.add(part);
    }
    String result = String.join("/", parts);
    return result.length() > 1 && result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
  }

  public static @NotNull String loadTextAndClose(@NotNull java.io.Reader reader) throws IOException {
    try (java.io.Reader r = reader) {
      StringBuilder text = new StringBuilder();
      char[] buffer = new char[4096];
      int n;
      while ((n = r.read(buffer)) > 0) text.append(buffer, 0, n);
      return text.toString();
    }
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

  /** True for a path absolute on any platform: starting with / or \\, or with a drive letter. */
  public static boolean isAbsolutePlatformIndependent(String path) {
    return path.startsWith("/") || path.startsWith("\\") || path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':';
  }

  /** Whether the path starts with the prefix, comparing case as asked. */
  public static boolean startsWith(@org.jetbrains.annotations.NotNull String path, @org.jetbrains.annotations.NotNull String prefix, boolean isCaseSensitive) {
    return path.regionMatches(!isCaseSensitive, 0, prefix, 0, prefix.length());
  }
}
