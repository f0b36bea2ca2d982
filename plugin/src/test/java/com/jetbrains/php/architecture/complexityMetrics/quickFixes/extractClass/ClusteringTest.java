package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractClass;

import com.intellij.util.containers.MultiMap;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClusteringTest {
  @Test
  void mergesClosestMembersAndRanksClustersByDistanceToTheRest() {
    Distance<Integer> distance = (a, b) -> Math.abs(a - b) / 10.0;
    Clustering<Integer> clustering = new Clustering<>(List.of(1, 2, 3, 10, 11, 30), new MinimalClusterDistance<>(distance), c -> true);

    // each merge is recorded as it was then: {1,2} stays {1,2} after 3 joins it
    // 30 is 2 or more from every cluster, so it never joins one
    assertEquals(List.of(Set.of(1, 2), Set.of(1, 2, 3), Set.of(10, 11), Set.of(1, 2, 3, 10, 11)),
                 clustering.getClusters().stream().map(Cluster::getEntities).toList());
    assertEquals(Set.of(1, 2), clustering.getEntitySetFromTheFirstCluster());

    // the cluster furthest on average from the members outside it comes first
    clustering.sort(distance);
    assertEquals(Set.of(1, 2, 3, 10, 11), clustering.getEntitySetFromTheFirstCluster());
  }

  @Test
  void jaccardDistanceComparesEntitySets() {
    MultiMap<String, String> sets = MultiMap.createSet();
    sets.putValues("a", List.of("a", "x", "y"));
    sets.putValues("b", List.of("b", "x", "y"));
    JaccardDistance<String> jaccard = new JaccardDistance<>(sets);
    assertEquals(0.5, jaccard.distance("a", "b"), 1e-9);
    assertEquals(1.0, jaccard.distance("a", "none"), 1e-9);
  }
}
