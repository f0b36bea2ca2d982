package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractClass;

/**
 * Single linkage: the distance of the closest pair of entities taken one from each cluster.
 */
public class MinimalClusterDistance<T> implements Distance<Cluster<T>> {
  private final Distance<? super T> myDistance;

  public MinimalClusterDistance(Distance<? super T> distance) {
    myDistance = distance;
  }

  @Override
  public double distance(Cluster<T> first, Cluster<T> second) {
    double min = Double.MAX_VALUE;
    for (T a : first.getEntities()) {
      for (T b : second.getEntities()) {
        min = Math.min(min, myDistance.distance(a, b));
      }
    }
    return min;
  }
}
