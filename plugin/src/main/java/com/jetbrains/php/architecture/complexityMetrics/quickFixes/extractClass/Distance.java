package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractClass;

/**
 * A distance between two items: 0 for items alike, larger for items further apart.
 */
public interface Distance<T> {
  double distance(T first, T second);
}
