package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractClass;

/**
 * Average linkage: the mean distance over all pairs of entities taken one from each cluster.
 */
public class AverageClusterDistance<T> implements Distance<Cluster<T>> {
  private final Distance<? super T> myDistance;

  public AverageClusterDistance(Distance<? super T> distance) {
    myDistance = distance;
  }

  @Override
  public double distance(Cluster<T> first, Cluster<T> second) {
    double sum = 0;
    int pairs = 0;
    for (T a : first.getEntities()) {
      for (T b : second.getEntities()) {
        sum += myDistance.distance(a, b);
        pairs++;
      }
    }
    return pairs == 0 ? 0 : sum / pairs;
  }
}
