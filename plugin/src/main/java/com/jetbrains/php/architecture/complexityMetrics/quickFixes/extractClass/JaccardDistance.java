package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractClass;

import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Jaccard distance of two entities by their entity sets: 1 - |A and B| / |A or B|, so 0 for equal
 * sets and 1 for disjoint ones (also when both are empty).
 */
public class JaccardDistance<T> implements Distance<T> {
  private final MultiMap<T, T> myEntitySets;

  public JaccardDistance(MultiMap<T, T> entitySets) {
    myEntitySets = entitySets;
  }

  @Override
  public double distance(T first, T second) {
    Collection<T> a = myEntitySets.get(first);
    Collection<T> b = myEntitySets.get(second);
    Set<T> union = new HashSet<>(a);
    union.addAll(b);
    if (union.isEmpty()) {
      return 1;
    }
    Set<T> intersection = new HashSet<>(a);
    intersection.retainAll(b);
    return 1 - (double)intersection.size() / union.size();
  }
}
