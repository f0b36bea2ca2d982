// Stand-in for the database library's Version: a server version as numbers, compared part by part.
package org.jetbrains.dekaf.util;

import java.util.Arrays;

public final class Version implements Comparable<Version> {
  private final int[] myParts;

  private Version(int[] parts) {
    myParts = parts;
  }

  public static Version of(int... parts) {
    return new Version(parts.clone());
  }

  @Override
  public int compareTo(Version other) {
    for (int i = 0; i < Math.max(myParts.length, other.myParts.length); i++) {
      int a = i < myParts.length ? myParts[i] : 0;
      int b = i < other.myParts.length ? other.myParts[i] : 0;
      if (a != b) return Integer.compare(a, b);
    }
    return 0;
  }

  public boolean isOrGreater(Version other) {
    return compareTo(other) >= 0;
  }

  public boolean isOrGreater(int... parts) {
    return isOrGreater(of(parts));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version)o) == 0;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(myParts);
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    for (int p : myParts) b.append(b.length() == 0 ? "" : ".").append(p);
    return b.toString();
  }
}
