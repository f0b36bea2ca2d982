package com.jetbrains.php.phpunit;

import com.intellij.openapi.util.io.FileUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Test directories of the project's test frameworks.
 */
public final class PhpUnitDirectoriesManager {
  private PhpUnitDirectoriesManager() {
  }

  /**
   * Whether {@code path} is one of {@code directoryPaths} or lies inside one of them, e.g. /p/tests/unit
   * in /p/tests; /p/tests2 is not in /p/tests.
   */
  public static boolean hasDirectoryPath(@NotNull Collection<String> directoryPaths, @NotNull String path) {
    String child = trimSlash(FileUtil.toSystemIndependentName(path));
    for (String directoryPath : directoryPaths) {
      String parent = trimSlash(FileUtil.toSystemIndependentName(directoryPath));
      if (child.equals(parent) || child.startsWith(parent + "/")) {
        return true;
      }
    }
    return false;
  }

  private static @NotNull String trimSlash(@NotNull String path) {
    return path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
  }
}
