/*
 * Keeps the numeric parts of a version, the text it came from and the operator before it;
 * ordering, equality and hash use only the numbers padded with zeros, so text and constraint never
 * affect comparison. The int-array constructor always sets EQUAL, while the string constructor
 * takes the first dotted run of digits in the text.
 */
package com.jetbrains.php.composer.statistics;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/** A package version as Composer writes it, reduced to its numeric parts (6.6.5 for "v6.6.5"). */
public final class ComposerPackageVersion implements Comparable<ComposerPackageVersion> {
  /** The operator a required version stands after in composer.json; toString gives the operator. */
  public enum PackageVersionConstraint {
    EQUAL("="), GREATER(">"), GREATER_OR_EQUAL(">="), RANGE("-"), TILDE("~"), CARET("^");

    private final String myOperator;

    PackageVersionConstraint(String operator) {
      myOperator = operator;
    }

    @Override
    public String toString() {
      return myOperator;
    }
  }

  /**
   * Finds the first dotted run of digits, so "v6.6.5-beta1" yields 6, 6 and 5.
   */
  private static final java.util.regex.Pattern NUMBERS = java.util.regex.Pattern.compile("\\d+(?:\\.\\d+)*");

  private final int[] myParts;
  private final String myVersion;
  private final PackageVersionConstraint myConstraint;

  ComposerPackageVersion(int @NotNull [] parts) {
    myParts = parts.clone();
    // toString reads myParts, so the parts must be set first; parts 6, 6, 5 give "6.6.5".
    myVersion = toString();
    myConstraint = PackageVersionConstraint.EQUAL;
  }

  /** The version as written (e.g. "7.2" or "undefined"); its numbers, if any, are what it compares by. */
  public ComposerPackageVersion(@NotNull String version, @NotNull PackageVersionConstraint constraint) {
    java.util.regex.Matcher matcher = NUMBERS.matcher(version);
    // Text with no digits, such as "undefined", gets no parts and so compares equal to 0 or 0.0.
    myParts = matcher.find() ? Arrays.stream(matcher.group().split("\\.")).mapToInt(Integer::parseInt).toArray() : new int[0];
    myVersion = version;
    myConstraint = constraint;
  }

  public @NotNull String getVersion() {
    return myVersion;
  }

  public @NotNull PackageVersionConstraint getConstraint() {
    return myConstraint;
  }

  public boolean isGreaterThan(@NotNull ComposerPackageVersion other) {
    return compareTo(other) > 0;
  }

  /** Missing parts count as 0, so 6.6 equals 6.6.0. */
  @Override
  public int compareTo(@NotNull ComposerPackageVersion other) {
    // Comparing 6.6 with 6.6.1 runs over three parts; the third is 0 against 1, so 6.6 is the
    // smaller.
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
    // Only the dotted numbers are built, without prefix, suffix or operator; no parts give "".
    StringBuilder builder = new StringBuilder();
    for (int part : myParts) {
      if (builder.length() > 0) builder.append('.');
      builder.append(part);
    }
    return builder.toString();
  }
}
