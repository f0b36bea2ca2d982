// Stand-in for the IDE platform's Pair: an immutable pair of values.
package com.intellij.openapi.util;

import java.util.Objects;

public class Pair<A, B> {
  public final A first;
  public final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> create(A first, B second) {
    return new Pair<>(first, second);
  }

  public static <A, B> Pair<A, B> pair(A first, B second) {
    return new Pair<>(first, second);
  }

  /**
   * A new pair on each call in this stub, unlike the platform, which returns one shared empty
   * pair.
   */
  public static <A, B> Pair<A, B> empty() {
    return new Pair<>(null, null);
  }

  public static <T> T getFirst(Pair<T, ?> pair) {
    return pair == null ? null : pair.first;
  }

  public static <T> T getSecond(Pair<?, T> pair) {
    return pair == null ? null : pair.second;
  }

  public final A getFirst() {
    return first;
  }

  public final B getSecond() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>)o).first) && Objects.equals(second, ((Pair<?, ?>)o).second);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(first) * 31 + Objects.hashCode(second);
  }

  @Override
  public String toString() {
    return "<" + first + "," + second + ">";
  }

  public static class NonNull<A, B> extends Pair<A, B> {
    public NonNull(A first, B second) {
      super(first, second);
    }
  }
}
