// Stand-in for the IDE platform's Range: a closed range of comparable values.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class Range<T extends Comparable<? super T>> {
  private final T myFrom;
  private final T myTo;

  public Range(@NotNull T from, @NotNull T to) {
    myFrom = from;
    myTo = to;
  }

  public @NotNull T getFrom() {
    return myFrom;
  }

  public @NotNull T getTo() {
    return myTo;
  }

  public boolean isWithin(@NotNull T value) {
    return myFrom.compareTo(value) <= 0 && value.compareTo(myTo) <= 0;
  }

  @Override
  public String toString() {
    return "(" + myFrom + "," + myTo + ")";
  }
}
