package com.jetbrains.php.composer.statistics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a version from what Composer writes for one: "6.6.5", "v6.6.5", "6.6.5-beta1", or a
 * constraint on one version such as ">=6.6.5" or "^6.6", whose operator is dropped.
 */
public final class ComposerPackageVersionParser {
  private static final Pattern VERSION = Pattern.compile("^\\s*(?:[<>=!~^]+\\s*)?v?(\\d+(?:\\.\\d+)*)");

  private ComposerPackageVersionParser() {
  }

  /** Null when the text holds no version number (e.g. "dev-master"). */
  public static @Nullable ComposerPackageVersion parseVersion(@NotNull String text) {
    Matcher matcher = VERSION.matcher(text);
    if (!matcher.find()) return null;
    List<Integer> parts = new ArrayList<>();
    for (String part : matcher.group(1).split("\\.")) {
      try {
        parts.add(Integer.parseInt(part));
      }
      catch (NumberFormatException e) {
        return null;
      }
    }
    return new ComposerPackageVersion(parts.stream().mapToInt(Integer::intValue).toArray());
  }
}
