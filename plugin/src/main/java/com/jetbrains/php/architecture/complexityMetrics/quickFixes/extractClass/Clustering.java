/*
 * Groups entities by agglomerative clustering. It starts from one cluster per entity and, in each
 * round, merges the closest pair until two clusters remain. After each merge, a copy of the grown
 * cluster is recorded if the predicate accepts it. `sort` then orders the recorded clusters, and
 * the first one is read as the best.
 */
package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractClass;

import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Clustering<T> {

  /**
   * Holds copies, not the working clusters, so later merges into the same cluster do not change
   * what was recorded.
   */
  public final List<Cluster<T>> myResultingClusters = new ArrayList<>();
  private final Collection<T> myEntities;

  public Clustering(Collection<T> entities,
                    Distance<Cluster<T>> clusterDistance,
                    Predicate<Cluster<T>> isAllowed) {

    myEntities = entities;
    List<Cluster<T>> clusters = entities.stream()
      .map(e -> new Cluster<>(e))
      .collect(Collectors.toCollection(ArrayList::new));

    // agglomerative clustering: repeatedly merge the two closest clusters
    while (clusters.size() > 2) {
      double min = 2;
      int toIndex = -1, fromIndex = -1;

      for (int i = 0; i < clusters.size(); i++) {
        for (int j = i + 1; j < clusters.size(); j++) {
          double distance = clusterDistance.distance(clusters.get(i), clusters.get(j));
          // The strict comparison keeps the first pair found in (i, j) order when distances tie.
          if (min > distance) {
            min = distance;
            toIndex = i;
            fromIndex = j;
          }
        }
      }

      var to = clusters.get(toIndex);
      to.merge(clusters.get(fromIndex));
      if (isAllowed.test(to)) {
        myResultingClusters.add(new Cluster<>(new HashSet<>(to.getEntities())));
      }
      // `fromIndex` is always greater than `toIndex`, so removing it leaves the merged cluster at
      // its index.
      clusters.remove(fromIndex);
    }
  }

  public void sort(Distance<? super T> distance) {
    AverageClusterDistance<T> clusteringDistance = new AverageClusterDistance<>(distance);
    // Each cluster is scored by its average distance to a cluster of all entities outside it. The
    // negated comparison puts the most separated cluster first. Scores are recomputed on every
    // comparison.
    myResultingClusters.sort((e1, e2) -> -Double.compare
      (clusteringDistance.distance(e1, new Cluster<>(myEntities.stream().filter(e -> !e1.getEntities().contains(e)).collect(Collectors.toSet()))),
      clusteringDistance.distance(e2, new Cluster<>(myEntities.stream().filter(e -> !e2.getEntities().contains(e)).collect(Collectors.toSet())))));
  }

  public Set<T> getEntitySetFromTheFirstCluster() {
    var bestCouple = ContainerUtil.getFirstItem(myResultingClusters);
    // An empty set stands for no recorded cluster.
    var membersToMove = bestCouple != null ? bestCouple.getEntities() : Collections.<T> emptySet();
    return membersToMove;
  }

  public List<Cluster<T>> getClusters() {
    return myResultingClusters;
  }
}
