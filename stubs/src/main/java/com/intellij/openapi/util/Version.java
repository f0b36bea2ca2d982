// Stand-in for the IDE platform's Version: a major.minor.bugfix version number.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Version implements Comparable<Version> {
  public final int major;
  public final int minor;
  public final int bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  public static @NotNull Version of(int major, int minor) {
    return new Version(major, minor, 0);
  }

  /** Reads the leading numbers of "1.2.3"-like text; null when it starts with no number. */
  public static @Nullable Version parseVersion(@Nullable String text) {
    if (text == null) return null;
    String[] parts = text.trim().split("[.\\-_ ]");
    int[] numbers = new int[3];
    int count = 0;
    for (String part : parts) {
      if (count == 3 || part.isEmpty() || !Character.isDigit(part.charAt(0))) break;
      int end = 0;
      while (end < part.length() && Character.isDigit(part.charAt(end))) end++;
      try {
        numbers[count++] = Integer.parseInt(part.substring(0, end));
      }
      catch (NumberFormatException e) {
        break;
      }
      if (end < part.length()) break;
    }
    return count == 0 ? null : new Version(numbers[0], numbers[1], numbers[2]);
  }

  public int compareTo(int major, int minor, int bugfix) {
    return compareTo(new Version(major, minor, bugfix));
  }

  public boolean isOrGreaterThan(int major, int minor) {
    return compareTo(new Version(major, minor, 0)) >= 0;
  }

  public boolean isOrGreater(@NotNull Version other) {
    return compareTo(other) >= 0;
  }

  @Override
  public int compareTo(@NotNull Version other) {
    if (major != other.major) return Integer.compare(major, other.major);
    if (minor != other.minor) return Integer.compare(minor, other.minor);
    return Integer.compare(bugfix, other.bugfix);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version)o) == 0;
  }

  @Override
  public int hashCode() {
    return (major * 31 + minor) * 31 + bugfix;
  }

  /** The version without trailing zero parts, e.g. "5.4" for 5.4.0 and "3" for 3.0.0. */
  public @NotNull String toCompactString() {
    if (bugfix != 0) return toString();
    return minor != 0 ? major + "." + minor : String.valueOf(major);
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + bugfix;
  }
}
