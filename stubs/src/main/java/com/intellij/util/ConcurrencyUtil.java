// Stand-in for the IDE platform's ConcurrencyUtil: helpers over concurrent maps.
package com.intellij.util;

import java.util.concurrent.ConcurrentMap;

public final class ConcurrencyUtil {
  private ConcurrencyUtil() {
  }

  public static java.util.concurrent.ExecutorService newSingleThreadExecutor(String name) {
    return java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  public static <K, V> V cacheOrGet(ConcurrentMap<K, V> map, K key, V defaultValue) {
    V v = map.putIfAbsent(key, defaultValue);
    return v == null ? defaultValue : v;
  }


  /** Makes daemon threads named after the given name. */
  public static java.util.concurrent.ThreadFactory newNamedThreadFactory(String name) {
    return r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    };
  }
}
