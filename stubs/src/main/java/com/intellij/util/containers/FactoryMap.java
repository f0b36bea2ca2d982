// Stand-in for the IDE platform's FactoryMap: a map that makes the value for a missing key on get.
package com.intellij.util.containers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class FactoryMap {
  private FactoryMap() {
  }

  public static <K, V> Map<K, V> create(Function<? super K, ? extends V> factory) {
    return new HashMap<>() {
      @Override
      @SuppressWarnings("unchecked")
      public V get(Object key) {
        return computeIfAbsent((K)key, factory);
      }
    };
  }
}
