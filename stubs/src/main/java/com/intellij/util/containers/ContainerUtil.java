// Stand-in for the IDE platform's ContainerUtil: plain collection helpers.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ContainerUtil {
  private ContainerUtil() {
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
}
