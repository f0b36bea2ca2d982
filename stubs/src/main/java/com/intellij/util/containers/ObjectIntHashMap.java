// Stand-in for the IDE platform's ObjectIntHashMap: a map from objects to int values.
package com.intellij.util.containers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ObjectIntHashMap<K> {
  private final Map<K, Integer> myMap = new HashMap<>();

  public int put(K key, int value) {
    Integer old = myMap.put(key, value);
    return old == null ? 0 : old;
  }

  public int get(K key, int defaultValue) {
    Integer v = myMap.get(key);
    return v == null ? defaultValue : v;
  }

  public int get(K key) {
    return get(key, -1);
  }

  public Set<K> keys() {
    return myMap.keySet();
  }
}
