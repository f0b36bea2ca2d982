// Stand-in for the IDE platform's ConcurrencyUtil: helpers over concurrent maps.
package com.intellij.util;

import java.util.concurrent.ConcurrentMap;

public final class ConcurrencyUtil {
  private ConcurrencyUtil() {
  }

  public static <K, V> V cacheOrGet(ConcurrentMap<K, V> map, K key, V defaultValue) {
    V v = map.putIfAbsent(key, defaultValue);
    return v == null ? defaultValue : v;
  }
}
