// Stand-in for the IDE platform's MultiValuesMap: a map from a key to a collection of values.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultiValuesMap<K, V> {
  private final Map<K, Collection<V>> myBaseMap = new HashMap<>();

  public void put(K key, V value) {
    myBaseMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  /** The values of the key, or null when it has none. */
  public Collection<V> get(K key) {
    return myBaseMap.get(key);
  }

  public void remove(K key, V value) {
    Collection<V> values = myBaseMap.get(key);
    if (values != null) {
      values.remove(value);
      if (values.isEmpty()) myBaseMap.remove(key);
    }
  }

  public Collection<V> removeAll(K key) {
    return myBaseMap.remove(key);
  }

  public Set<K> keySet() {
    return myBaseMap.keySet();
  }

  public Collection<V> values() {
    Collection<V> all = new ArrayList<>();
    for (Collection<V> values : myBaseMap.values()) all.addAll(values);
    return all;
  }

  public boolean isEmpty() {
    return myBaseMap.isEmpty();
  }

  public void clear() {
    myBaseMap.clear();
  }
}
