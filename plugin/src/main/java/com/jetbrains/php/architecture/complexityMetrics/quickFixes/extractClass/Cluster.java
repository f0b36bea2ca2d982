package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractClass;

import java.util.HashSet;
import java.util.Set;

/**
 * A group of entities that clustering grows by merging other clusters into it.
 */
public class Cluster<T> {
  private final Set<T> myEntities;

  public Cluster(T entity) {
    myEntities = new HashSet<>();
    myEntities.add(entity);
  }

  public Cluster(Set<T> entities) {
    myEntities = entities;
  }

  public Set<T> getEntities() {
    return myEntities;
  }

  public void merge(Cluster<T> other) {
    myEntities.addAll(other.myEntities);
  }
}
