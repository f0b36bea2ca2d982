// Stand-in for the IDE platform's Range: a closed range of comparable values.
package com.intellij.util;

public class Range<T extends Comparable<? super T>> {
  private final T myFrom;
  private final T myTo;

  public Range(T from, T to) {
    myFrom = from;
    myTo = to;
  }

  public T getFrom() {
    return myFrom;
  }

  public T getTo() {
    return myTo;
  }

  public boolean isWithin(T value) {
    return myFrom.compareTo(value) <= 0 && value.compareTo(myTo) <= 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Range<?> range && myFrom.equals(range.myFrom) && myTo.equals(range.myTo);
  }

  @Override
  public int hashCode() {
    return 31 * myFrom.hashCode() + myTo.hashCode();
  }

  @Override
  public String toString() {
    return "(" + myFrom + "," + myTo + ")";
  }
}
