package com.jetbrains.php.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.OSAgnosticPathUtil;
import com.intellij.platform.eel.EelOsFamily;
import com.intellij.platform.eel.provider.EelProviderUtil;
import com.intellij.util.system.OS;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class PhpOsUtil {
  public static boolean isHostWindows() {
    return OS.CURRENT == OS.Windows;
  }

  /**
   * Checks if the operating system is Windows.
   *
   * @param project     a project to check for Windows, or null to check for host environment
   */
  public static boolean isWindows(@Nullable Project project) {
    return null == project
           ? isHostWindows()
           : EelProviderUtil.getEelDescriptor(project).getOsFamily() == EelOsFamily.Windows;
  }

  /**
   * Checks if the operating system is Windows.
   *
   * @param path     a path to check for Windows, or null to check for host environment
   */
  public static boolean isWindows(@Nullable Path path) {
    return null == path
           ? isHostWindows()
           : EelProviderUtil.getEelDescriptor(path).getOsFamily() == EelOsFamily.Windows;
  }

  /**
   * Check if the provided `path` is a Windows path.
   * @return true if the specified path is evidently a Windows path, false if the path is evidently a Unix path,
   * if path cannot be determined from the path string or separators, check whether host system is Windows or not
   */
  public static boolean isOnWindowsEnvironment(@Nullable String path) {
    // Null or empty input carries no hint about the OS, so the host decides.
    if (path == null || path.isEmpty()) { return isHostWindows(); }
    // A drive letter, with or without a leading slash (C: or /C:), is taken as Windows before the
    // Unix check; otherwise "/C:" would count as a Unix absolute path.
    if (OSAgnosticPathUtil.startsWithWindowsDrive(path) || isSlashPrefixedWindowsDrivePath(path)) {
      return true;
    }
    // Only a path starting with a single slash counts as Unix; a "//" prefix falls through to the
    // descriptor check.
    if (isUnixAbsolutePath(path)) {
      return false;
    }

    // When the string shows neither style, the OS of the environment that owns the path decides.
    try {
      return isWindows(Path.of(path));
    }
    // an unparsable path falls back to the host OS
    catch (InvalidPathException ignored) {
      return isHostWindows();
    }
  }

  /**
   * Checks whether the provided input defines a slash-prefixed Windows-style drive path.
   * <p>
   * This method identifies paths such as {@code /C:} or {@code /D:}, which are used in certain
   * environments or file systems to represent absolute paths on Windows volumes prefixed with a slash.
   * The input must not be {@code null}, must contain at least three characters, and the first character
   * must be a forward slash. The substring following the slash must represent a valid Windows drive path.
   *
   * @param path The input string to evaluate. Can be {@code null}.
   * @return {@code true} if the input string represents a slash-prefixed Windows-style drive path; {@code false} otherwise.
   */
  public static boolean isSlashPrefixedWindowsDrivePath(@Nullable String path) {
    // The minimum of three characters is the slash plus a drive prefix such as "C:", as in "/C:".
    return null != path && path.length() >= 3 && path.charAt(0) == '/' && OSAgnosticPathUtil.startsWithWindowsDrive(path.substring(1));
  }

  /**
   * A path starting with `//` is not treated as a Unix absolute path.
   */
  private static boolean isUnixAbsolutePath(@NotNull String path) {
    // A "//" prefix can begin a Windows UNC share, so it is not treated as Unix.
    return path.startsWith("/") && !path.startsWith("//");
  }
}
