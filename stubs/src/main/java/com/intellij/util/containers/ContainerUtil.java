// Stand-in for the IDE platform's ContainerUtil: small collection helpers.
package com.intellij.util.containers;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public final class ContainerUtil {
  private ContainerUtil() {
  }

  public static <T, V> List<V> map(Collection<? extends T> collection, Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>(collection.size());
    for (T t : collection) result.add(mapping.apply(t));
    return result;
  }

  public static boolean isEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }


  public static <T> ArrayList<T> newArrayList() {
    return new ArrayList<>();
  }

  public static <T> List<T> immutableList(List<? extends T> list) {
    return Collections.unmodifiableList(new ArrayList<>(list));
  }

  /** Plain strong map: the stand-in keeps what it caches. */
  public static <K, V> ConcurrentMap<K, V> createConcurrentWeakKeyWeakValueMap() {
    return new ConcurrentHashMap<>();
  }

  public static <T> boolean addIfNotNull(java.util.Collection<T> result, T element) {
    return element != null && result.add(element);
  }

  public static <T> void addAll(java.util.Collection<T> collection, Iterable<? extends T> elements) {
    for (T t : elements) collection.add(t);
  }

  public static <T> List<T> findAll(java.util.Collection<?> collection, Class<T> instanceOf) {
    List<T> result = new ArrayList<>();
    for (Object o : collection) {
      if (instanceOf.isInstance(o)) result.add(instanceOf.cast(o));
    }
    return result;
  }

  @SafeVarargs
  public static <T> List<T> list(T... items) {
    return java.util.Arrays.asList(items);
  }

  public static <T> List<T> emptyList() {
    return Collections.emptyList();
  }

  public static <K, V> java.util.LinkedHashMap<K, V> newLinkedHashMap() {
    return new java.util.LinkedHashMap<>();
  }

  public static <K, V> java.util.HashMap<K, V> newHashMap() {
    return new java.util.HashMap<>();
  }

  @SafeVarargs
  public static <T> java.util.HashSet<T> newHashSet(T... items) {
    return new java.util.HashSet<>(java.util.Arrays.asList(items));
  }

  public static <T> T getFirstItem(List<T> items) {
    return items == null || items.isEmpty() ? null : items.get(0);
  }

  @SafeVarargs
  public static <T> ArrayList<T> newArrayList(T... items) {
    return new ArrayList<>(java.util.Arrays.asList(items));
  }
}
