package com.jetbrains.php.caches;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CostAdaptiveCacheTest {
  @Test
  void entriesPutByNameAreEvictedByCostLeastRecentlyUsedFirst() {
    // Each list costs one unit more than its size: 3 + 3 fits a capacity of 7, a third does not.
    CostAdaptiveCache<List<String>> cache = new CostAdaptiveCache<>(7, true);
    cache.put("a", List.of("1", "2"));
    cache.put("b", List.of("3", "4"));
    assertEquals(List.of("1", "2"), cache.get("a"));  // "a" is now the most recently used
    cache.put("c", List.of("5", "6"));

    assertTrue(cache.containsKey("a"));
    assertFalse(cache.containsKey("b"));
    assertEquals(2, cache.size());
    assertEquals(List.of("5", "6"), cache.getOrCompute("c", k -> List.of("recomputed")));
  }
}
