// Stand-in for the IDE platform's SetUtil: set operations for data-flow analyses.
package com.intellij.codeInsight.dataflow;

import java.util.HashSet;
import java.util.Set;

public final class SetUtil {
  private SetUtil() {
  }

  /** The elements both sets hold, in a new set. */
  public static <T> Set<T> intersect(Set<? extends T> first, Set<? extends T> second) {
    Set<T> result = new HashSet<>(first);
    result.retainAll(second);
    return result;
  }
}
