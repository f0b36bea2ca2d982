package com.jetbrains.php.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class PhpPathUtils {
  private PhpPathUtils() {
  }

  /**
   * Interprets a string as a [Path] and returns the resulting [Path] instance, if possible, or null otherwise.
   * @param pathString a string that represents a filepath; null or empty yields null.
   * @return a [Path] that corresponds to the provided pathString, or null if such a path cannot be constructed.
   */
  public static @Nullable Path tryParsePath(@Nullable String pathString) {
    // Empty input gives null here rather than a path to the current directory.
    if (pathString == null || pathString.isEmpty()) {
      return null;
    }
    try {
      return Path.of(pathString);
    } catch (InvalidPathException ignored) {
      return null;
    }
  }

  /**
   * Performs a best-effort to canonicalize the resolved path.
   * If resolving symlinks of the path fails because the path is inaccessible or doesn't exist,
   * then the method returns the best-effort canonicalized path:
   * the nearest existing parent folder is resolved and the missing trailing names are appended to it.
   *
   * @param path a path to canonicalize
   * @return a canonicalized view of the same path or the absolute path if canonicalization is not possible
   */
  public static @NotNull String canonicalize(@NotNull Path path) {
    try {
      return path.toRealPath().toString();
    } catch (IOException ignored) {
      // if doesn't exist, try to resolve for the existing nearest parent
      Path absolutePath = path.toAbsolutePath().normalize();
      Path pathToFind = absolutePath;
      List<Path> nonExistingParentDirs = new ArrayList<>();
      // Climbs from the path toward the root, collecting the names of levels that don't exist,
      // deepest first. A root has no file name and is skipped.
      while (pathToFind != null && !Files.exists(pathToFind)) {
        Path fileName = pathToFind.getFileName();
        if (fileName != null) {
          nonExistingParentDirs.add(fileName);
        }
        pathToFind = pathToFind.getParent();
      }
      // A null here means no ancestor exists, for example on a missing drive, so the absolute
      // normalized path is returned.
      if (pathToFind != null) {
        try {
          Path result = pathToFind.toRealPath();
          // Names are re-appended in reverse order, shallowest first. Example: for /a/link/x/y
          // where only /a/link exists, the list is [y, x], giving realpath(/a/link)/x/y.
          for (int i = nonExistingParentDirs.size() - 1; i >= 0; i--) {
            result = result.resolve(nonExistingParentDirs.get(i));
          }
          return result.normalize().toString();
        }
        catch (IOException ignored1) {
        }
      }
      return absolutePath.toString();
    }
  }
}
