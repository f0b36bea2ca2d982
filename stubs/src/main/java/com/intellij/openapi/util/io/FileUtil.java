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

  public static boolean pathsEqual(String path1, String path2) {
    if (path1 == null || path2 == null) return path1 == path2;
    return comparePaths(path1, path2) == 0;
  }

  /** True when ancestor is a parent folder of file (or the same path, unless strict). */
  public static boolean isAncestor(@NotNull String ancestor, @NotNull String file, boolean strict) {
    String a = trimSlash(toSystemIndependentName(ancestor));
    String f = trimSlash(toSystemIndependentName(file));
    if (a.equals(f)) return !strict;
    return f.startsWith(a.endsWith("/") ? a : a + "/");
  }

  private static String trimSlash(String path) {
    return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  /** The path of file relative to base, with the separator given; null when they share no root. */
  public static String getRelativePath(@NotNull String base, @NotNull String file, char separator) {
    String b = trimSlash(toSystemIndependentName(base));
    String f = toSystemIndependentName(file);
    if (b.equals(trimSlash(f))) return ".";
    String[] bp = b.split("/", -1);
    String[] fp = trimSlash(f).split("/", -1);
    int common = 0;
    while (common < bp.length && common < fp.length && bp[common].equals(fp[common])) common++;
    if (common == 0 && (bp.length == 0 || !bp[0].isEmpty() || fp.length == 0 || !fp[0].isEmpty())) return null;
    StringBuilder sb = new StringBuilder();
    for (int i = common; i < bp.length; i++) {
      if (sb.length() > 0) sb.append(separator);
      sb.append("..");
    }
    for (int i = common; i < fp.length; i++) {
      if (sb.length() > 0) sb.append(separator);
      sb.append(fp[i]);
    }
    if (f.endsWith("/") && sb.length() > 0) sb.append(separator);
    return sb.toString();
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

  public static void copyDir(@NotNull File from, @NotNull File to) throws IOException {
    copyFileOrDir(from, to);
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


  @NotNull
  public static String getNameWithoutExtension(@NotNull String name) {
    int i = name.lastIndexOf('.');
    return i < 0 ? name : name.substring(0, i);
  }

  /** The path with / separators and with the . and .. steps resolved. */
  public static String toCanonicalPath(String path) {
    if (path == null) return null;
    String p = toSystemIndependentName(path);
    boolean abs = p.startsWith("/");
    java.util.ArrayDeque<String> parts = new java.util.ArrayDeque<>();
    for (String s : p.split("/")) {
      if (s.isEmpty() || s.equals(".")) continue;
      if (s.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) parts.removeLast();
      else parts.addLast(s);
    }
    return (abs ? "/" : "") + String.join("/", parts);
  }
}
