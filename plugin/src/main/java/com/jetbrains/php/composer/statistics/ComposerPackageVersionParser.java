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

  private static final Pattern CONSTRAINED = Pattern.compile("(?<![\\w.-])([<>=!~^]*)\\s*v?(\\d+(?:\\.\\d+)*)");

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

  /**
   * Every version a constraint names, with its operator: "^7.2 || ~8.0" gives 7.2 (^) and 8.0 (~),
   * "1.0 - 2.0" gives both with "-". Upper bounds ("<", "<=", "!=") and words without a number
   * (e.g. "dev-master") give none.
   */
  public static @NotNull List<ComposerPackageVersion> parseAllVersions(@NotNull String text) {
    boolean range = text.matches(".*\\d\\s+-\\s+v?\\d.*");
    List<ComposerPackageVersion> result = new ArrayList<>();
    Matcher matcher = CONSTRAINED.matcher(text);
    while (matcher.find()) {
      ComposerPackageVersion.PackageVersionConstraint constraint = switch (matcher.group(1)) {
        case "", "=", "==" -> range ? ComposerPackageVersion.PackageVersionConstraint.RANGE : ComposerPackageVersion.PackageVersionConstraint.EQUAL;
        case ">" -> ComposerPackageVersion.PackageVersionConstraint.GREATER;
        case ">=" -> ComposerPackageVersion.PackageVersionConstraint.GREATER_OR_EQUAL;
        case "~" -> ComposerPackageVersion.PackageVersionConstraint.TILDE;
        case "^" -> ComposerPackageVersion.PackageVersionConstraint.CARET;
        default -> null;
      };
      if (constraint != null) {
        result.add(new ComposerPackageVersion(matcher.group(2), constraint));
      }
    }
    return result;
  }
}
