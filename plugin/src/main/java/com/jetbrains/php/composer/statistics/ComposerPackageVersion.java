package com.jetbrains.php.composer.statistics;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/** A package version as Composer writes it, reduced to its numeric parts (6.6.5 for "v6.6.5"). */
public final class ComposerPackageVersion implements Comparable<ComposerPackageVersion> {
  private final int[] myParts;

  ComposerPackageVersion(int @NotNull [] parts) {
    myParts = parts.clone();
  }

  public boolean isGreaterThan(@NotNull ComposerPackageVersion other) {
    return compareTo(other) > 0;
  }

  /** Missing parts count as 0, so 6.6 equals 6.6.0. */
  @Override
  public int compareTo(@NotNull ComposerPackageVersion other) {
    int length = Math.max(myParts.length, other.myParts.length);
    for (int i = 0; i < length; i++) {
      int a = i < myParts.length ? myParts[i] : 0;
      int b = i < other.myParts.length ? other.myParts[i] : 0;
      if (a != b) return Integer.compare(a, b);
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ComposerPackageVersion && compareTo((ComposerPackageVersion)o) == 0;
  }

  @Override
  public int hashCode() {
    int[] parts = myParts;
    int length = parts.length;
    while (length > 0 && parts[length - 1] == 0) length--;
    return Arrays.hashCode(Arrays.copyOf(parts, length));
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (int part : myParts) {
      if (builder.length() > 0) builder.append('.');
      builder.append(part);
    }
    return builder.toString();
  }
}
