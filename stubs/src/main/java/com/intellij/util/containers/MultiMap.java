// Stand-in for the IDE platform's MultiMap: a map from a key to a collection of values.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;

/**
 * Holds each key's values in a collection made by createCollection, an ArrayList unless a subclass
 * overrides it as createSet does with an insertion-ordered set; putValue, putValues and
 * getModifiable create that collection on first use, and remove(key, value) drops the key once its
 * last value goes, while get hands back an empty list for an unknown key.
 */
public class MultiMap<K, V> {
  private final Map<K, Collection<V>> myMap;

  public MultiMap() {
    this(new HashMap<>());
  }

  public MultiMap(@NotNull Map<K, Collection<V>> map) {
    myMap = map;
  }

  public static <K, V> @NotNull MultiMap<K, V> create() {
    return new MultiMap<>();
  }

  /** Keys compared by the given strategy (e.g. case-insensitively). */
  public static <K, V> @NotNull MultiMap<K, V> create(@NotNull gnu.trove.TObjectHashingStrategy<K> strategy) {
    return new MultiMap<>(new gnu.trove.THashMap<>(strategy));
  }

  /** Values kept in a set per key, so each is held once. */
  public static <K, V> @NotNull MultiMap<K, V> createSet() {
    return new MultiMap<K, V>() {
      @Override
      protected @NotNull Collection<V> createCollection() {
        return new LinkedHashSet<>();
      }
    };
  }

  public static <K, V> @NotNull MultiMap<K, V> createLinked() {
    return new MultiMap<>(new LinkedHashMap<>());
  }

  public static <K, V> @NotNull MultiMap<K, V> empty() {
    return new MultiMap<>(Collections.emptyMap());
  }

  protected @NotNull Collection<V> createCollection() {
    return new ArrayList<>();
  }

  public void putValue(@Nullable K key, V value) {
    myMap.computeIfAbsent(key, k -> createCollection()).add(value);
  }

  public void putValues(K key, @NotNull Collection<? extends V> values) {
    myMap.computeIfAbsent(key, k -> createCollection()).addAll(values);
  }

  /** Replaces the key's values with the given ones. */
  public void put(K key, @NotNull Collection<V> values) {
    Collection<V> copy = createCollection();
    copy.addAll(values);
    myMap.put(key, copy);
  }

  public void putAllValues(@NotNull MultiMap<? extends K, ? extends V> from) {
    for (Map.Entry<? extends K, ? extends Collection<? extends V>> entry : from.entrySet()) {
      putValues(entry.getKey(), entry.getValue());
    }
  }

  /** The values of the key; an empty collection when there are none. */
  public @NotNull Collection<V> get(K key) {
    Collection<V> values = myMap.get(key);
    return values == null ? Collections.emptyList() : values;
  }

  public @NotNull Collection<V> getModifiable(K key) {
    return myMap.computeIfAbsent(key, k -> createCollection());
  }

  public boolean containsKey(K key) {
    return myMap.containsKey(key);
  }

  public boolean containsScalarValue(V value) {
    for (Collection<V> values : myMap.values()) {
      if (values.contains(value)) return true;
    }
    return false;
  }

  public @Nullable Collection<V> remove(K key) {
    return myMap.remove(key);
  }

  public boolean remove(K key, V value) {
    Collection<V> values = myMap.get(key);
    if (values == null || !values.remove(value)) return false;
    if (values.isEmpty()) myMap.remove(key);
    return true;
  }

  public @NotNull Set<K> keySet() {
    return myMap.keySet();
  }

  /** Every value of every key. */
  public @NotNull Collection<V> values() {
    List<V> result = new ArrayList<>();
    for (Collection<V> values : myMap.values()) result.addAll(values);
    return result;
  }

  public @NotNull Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myMap.entrySet();
  }

  public boolean isEmpty() {
    for (Collection<V> values : myMap.values()) {
      if (!values.isEmpty()) return false;
    }
    return true;
  }

  public int size() {
    return myMap.size();
  }

  public void clear() {
    myMap.clear();
  }

  public @NotNull Map<K, Collection<V>> toHashMap() {
    return new HashMap<>(myMap);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MultiMap && myMap.equals(((MultiMap<?, ?>)o).myMap);
  }

  @Override
  public int hashCode() {
    return myMap.hashCode();
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
