// Stand-in for the IDE platform's ContainerUtil: collection helpers.
package com.intellij.util.containers;

import java.util.Collections;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.intellij.openapi.util.Condition;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContainerUtil {
  private ContainerUtil() {
  }

  public static <T> @Nullable T getFirstItem(@Nullable Collection<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.iterator().next();
  }

  public static <T> T getFirstItem(@Nullable Collection<? extends T> items, T defaultItem) {
    return items == null || items.isEmpty() ? defaultItem : items.iterator().next();
  }

  public static <T> @Nullable T getLastItem(@Nullable List<? extends T> list) {
    return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
  }

  public static <T> T getLastItem(@Nullable List<? extends T> list, T defaultItem) {
    return list == null || list.isEmpty() ? defaultItem : list.get(list.size() - 1);
  }

  public static <T> @Nullable T getOnlyItem(@Nullable Collection<? extends T> items) {
    return getOnlyItem(items, null);
  }

  public static <T> T getOnlyItem(@Nullable Collection<? extends T> items, T defaultItem) {
    return items == null || items.size() != 1 ? defaultItem : items.iterator().next();
  }

  public static <T> T getOrElse(@NotNull List<? extends T> list, int index, T defaultValue) {
    return index >= 0 && index < list.size() ? list.get(index) : defaultValue;
  }

  public static <T> boolean exists(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    for (T t : iterable) if (condition.value(t)) return true;
    return false;
  }

  public static <T> boolean exists(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    for (T t : array) if (condition.value(t)) return true;
    return false;
  }

  public static <T> boolean or(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    return exists(array, condition);
  }

  public static <T> boolean or(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    return exists(iterable, condition);
  }

  public static <T> boolean all(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    for (T t : iterable) if (!condition.value(t)) return false;
    return true;
  }

  public static <T> boolean all(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    for (T t : array) if (!condition.value(t)) return false;
    return true;
  }

  public static <T> boolean and(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    return all(iterable, condition);
  }

  public static <T> boolean and(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    return all(array, condition);
  }

  public static <T> @Nullable T findLast(@NotNull List<? extends T> list, @NotNull Condition<? super T> condition) {
    for (int i = list.size() - 1; i >= 0; i--) if (condition.value(list.get(i))) return list.get(i);
    return null;
  }

  public static <T> @Nullable T find(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    for (T t : iterable) if (condition.value(t)) return t;
    return null;
  }

  public static <T> @Nullable T find(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    for (T t : array) if (condition.value(t)) return t;
    return null;
  }

  public static <T> int indexOf(@NotNull List<? extends T> list, @NotNull Condition<? super T> condition) {
    for (int i = 0; i < list.size(); i++) if (condition.value(list.get(i))) return i;
    return -1;
  }

  public static <T> int lastIndexOf(@NotNull List<? extends T> list, @NotNull Condition<? super T> condition) {
    for (int i = list.size() - 1; i >= 0; i--) if (condition.value(list.get(i))) return i;
    return -1;
  }

  public static <T> @NotNull List<T> filter(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T t : iterable) if (condition.value(t)) result.add(t);
    return result;
  }

  public static <T> @NotNull List<T> filter(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    return filter(Arrays.asList(array), condition);
  }

  public static <T> @NotNull List<T> findAll(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    return filter(iterable, condition);
  }

  public static <T> @NotNull List<T> findAll(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    return filter(array, condition);
  }

  public static <T> @NotNull List<T> filterIsInstance(@NotNull Collection<?> collection, @NotNull Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    for (Object o : collection) if (aClass.isInstance(o)) result.add(aClass.cast(o));
    return result;
  }

  public static <T> @NotNull List<T> filterIsInstance(Object @NotNull [] array, @NotNull Class<? extends T> aClass) {
    return filterIsInstance(Arrays.asList(array), aClass);
  }

  public static <T, V> @NotNull List<V> map(@NotNull Iterable<? extends T> iterable, @NotNull Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) result.add(mapping.fun(t));
    return result;
  }

  public static <T, V> V @NotNull [] map(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping, V @NotNull [] emptyArray) {
    return map(array, mapping).toArray(emptyArray);
  }

  public static <T, V> @NotNull List<V> map(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return map(Arrays.asList(array), mapping);
  }

  public static <T, V> @NotNull List<V> mapNotNull(@NotNull Iterable<? extends T> iterable, @NotNull Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) {
      V v = mapping.fun(t);
      if (v != null) result.add(v);
    }
    return result;
  }

  public static <T, V> @NotNull List<V> mapNotNull(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return mapNotNull(Arrays.asList(array), mapping);
  }

  public static <T, V> @NotNull List<V> flatMap(@NotNull Iterable<? extends T> iterable, @NotNull Function<? super T, ? extends List<? extends V>> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) result.addAll(mapping.fun(t));
    return result;
  }

  public static <T> @NotNull List<T> flatten(@NotNull Iterable<? extends Collection<? extends T>> collections) {
    List<T> result = new ArrayList<>();
    for (Collection<? extends T> c : collections) result.addAll(c);
    return result;
  }

  public static <T> boolean process(@NotNull Iterable<? extends T> iterable, @NotNull Processor<? super T> processor) {
    for (T t : iterable) if (!processor.process(t)) return false;
    return true;
  }

  public static <T> boolean process(T @NotNull [] array, @NotNull Processor<? super T> processor) {
    for (T t : array) if (!processor.process(t)) return false;
    return true;
  }

  public static <T> @NotNull List<T> emptyList() {
    return Collections.emptyList();
  }

  @SafeVarargs
  public static <T> @NotNull List<T> list(T @NotNull ... items) {
    return Arrays.asList(items);
  }

  @SafeVarargs
  public static <T> @NotNull List<T> immutableList(T @NotNull ... items) {
    // List.of copies the items and throws NullPointerException on a null one; the platform's
    // immutableList wraps the given array as it is and does not check for nulls.
    return List.of(items);
  }

  @SafeVarargs
  public static <T> @NotNull ArrayList<T> newArrayList(T @NotNull ... items) {
    return new ArrayList<>(Arrays.asList(items));
  }

  public static <T> @NotNull ArrayList<T> newArrayList(@NotNull Iterable<? extends T> iterable) {
    ArrayList<T> result = new ArrayList<>();
    for (T t : iterable) result.add(t);
    return result;
  }

  public static <T> @NotNull List<T> newSmartList() {
    return new SmartList<>();
  }

  public static <T> @NotNull List<T> newSmartList(T element) {
    return new SmartList<>(element);
  }

  @SafeVarargs
  public static <T> @NotNull List<T> newSmartList(T @NotNull ... elements) {
    return new SmartList<>(elements);
  }

  public static <T> @NotNull List<T> createMaybeSingletonList(@Nullable T element) {
    return element == null ? Collections.emptyList() : Collections.singletonList(element);
  }

  public static <T> @NotNull Set<T> createMaybeSingletonSet(@Nullable T element) {
    return element == null ? Collections.emptySet() : Collections.singleton(element);
  }

  /** An empty set sized for the given number of items. */
  public static <T> @NotNull HashSet<T> newHashSet(int initialCapacity) {
    return new HashSet<>(initialCapacity);
  }

  @SafeVarargs
  public static <T> @NotNull HashSet<T> newHashSet(T @NotNull ... items) {
    return new HashSet<>(Arrays.asList(items));
  }

  public static <T> @NotNull HashSet<T> newHashSet(@NotNull Iterable<? extends T> iterable) {
    HashSet<T> result = new HashSet<>();
    for (T t : iterable) result.add(t);
    return result;
  }

  @SafeVarargs
  public static <T> @NotNull Set<T> set(T @NotNull ... items) {
    return newHashSet(items);
  }

  @SafeVarargs
  public static <T> @NotNull Set<T> immutableSet(T @NotNull ... items) {
    return Collections.unmodifiableSet(newHashSet(items));
  }

  public static <T> @NotNull TreeSet<T> newTreeSet(@NotNull Comparator<? super T> comparator) {
    return new TreeSet<>(comparator);
  }

  @SafeVarargs
  public static <T> @NotNull TreeSet<T> newTreeSet(T @NotNull ... items) {
    return new TreeSet<>(Arrays.asList(items));
  }

  public static <K, V> @NotNull HashMap<K, V> newHashMap() {
    return new HashMap<>();
  }

  public static <K, V> @NotNull LinkedHashMap<K, V> newLinkedHashMap() {
    return new LinkedHashMap<>();
  }

  public static <K, V> @NotNull ConcurrentMap<K, V> newConcurrentMap() {
    return new ConcurrentHashMap<>();
  }

  public static <T> @NotNull Set<T> newConcurrentSet() {
    return ConcurrentHashMap.newKeySet();
  }

  public static <T> @NotNull List<T> createConcurrentList() {
    return new CopyOnWriteArrayList<>();
  }

  public static <T> @NotNull List<T> createConcurrentList(@NotNull Collection<? extends T> collection) {
    return new CopyOnWriteArrayList<>(collection);
  }

  public static <T> void addIfNotNull(@Nullable T element, @NotNull Collection<? super T> result) {
    addIfNotNull(result, element);
  }

  public static <T> void addIfNotNull(@NotNull Collection<? super T> result, @Nullable T element) {
    if (element != null) result.add(element);
  }

  public static <K, V> void putIfNotNull(K key, @Nullable V value, @NotNull Map<? super K, ? super V> map) {
    if (value != null) map.put(key, value);
  }

  @SafeVarargs
  public static <T, C extends Collection<T>> @NotNull C addAll(@NotNull C collection, T @NotNull ... elements) {
    Collections.addAll(collection, elements);
    return collection;
  }

  public static <T, C extends Collection<T>> @NotNull C addAll(@NotNull C collection, @NotNull Iterable<? extends T> elements) {
    for (T t : elements) collection.add(t);
    return collection;
  }

  public static <T> void addAllNotNull(@NotNull Collection<? super T> collection, @NotNull Iterable<? extends T> elements) {
    for (T element : elements) {
      if (element != null) collection.add(element);
    }
  }

  @SafeVarargs
  public static <T> void addAllNotNull(@NotNull Collection<? super T> collection, T @NotNull ... elements) {
    for (T t : elements) if (t != null) collection.add(t);
  }

  @SafeVarargs
  public static <T> @NotNull List<T> append(@NotNull List<? extends T> list, T @NotNull ... values) {
    List<T> result = new ArrayList<>(list);
    Collections.addAll(result, values);
    return result;
  }

  @SafeVarargs
  public static <T> @NotNull List<T> concat(@NotNull List<? extends T> @NotNull ... lists) {
    List<T> result = new ArrayList<>();
    // This builds a new mutable list holding copies of all the items; the platform's concat
    // instead gives a read-only view over the given lists, which follows later changes to them.
    for (List<? extends T> l : lists) result.addAll(l);
    return result;
  }

  public static <T> @NotNull Set<T> union(@NotNull Set<? extends T> a, @NotNull Set<? extends T> b) {
    Set<T> result = new LinkedHashSet<>(a);
    result.addAll(b);
    return result;
  }

  public static <T> @NotNull List<T> union(@NotNull Collection<? extends T> a, @NotNull Collection<? extends T> b) {
    List<T> result = new ArrayList<>(a);
    result.addAll(b);
    return result;
  }

  public static <T> @NotNull List<T> subtract(@NotNull Collection<? extends T> from, @NotNull Collection<? extends T> what) {
    List<T> result = new ArrayList<>(from);
    result.removeAll(what);
    return result;
  }

  public static <T> boolean intersects(@NotNull Collection<? extends T> a, @NotNull Collection<? extends T> b) {
    for (T t : a) if (b.contains(t)) return true;
    return false;
  }

  public static <T extends Comparable<? super T>> void sort(@NotNull List<T> list) {
    list.sort(null);
  }

  public static <T> void sort(@NotNull List<T> list, @NotNull Comparator<? super T> comparator) {
    list.sort(comparator);
  }

  public static <T extends Comparable<? super T>> @NotNull List<T> sorted(@NotNull Collection<? extends T> collection) {
    List<T> result = new ArrayList<>(collection);
    java.util.Collections.sort(result);
    return result;
  }

  public static <T> @NotNull List<T> sorted(@NotNull Collection<? extends T> collection, @NotNull Comparator<? super T> comparator) {
    List<T> result = new ArrayList<>(collection);
    result.sort(comparator);
    return result;
  }

  public static <T> T @NotNull [] toArray(@NotNull Collection<? extends T> collection, T @NotNull [] array) {
    return collection.toArray(array);
  }

  public static <T> @NotNull Set<T> notNullize(@Nullable Set<T> set) {
    return set == null ? Collections.emptySet() : set;
  }

  public static <T> @NotNull List<T> notNullize(@Nullable List<T> list) {
    return list == null ? Collections.emptyList() : list;
  }

  public static boolean isEmpty(@Nullable Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static <K, V> V getOrCreate(@NotNull Map<K, V> map, K key, @NotNull com.intellij.openapi.util.Factory<? extends V> factory) {
    V value = map.get(key);
    if (value == null) {
      value = factory.create();
      map.put(key, value);
    }
    return value;
  }

  public static <T> T @NotNull [] toArray(@NotNull Collection<? extends T> collection, @NotNull com.intellij.util.ArrayFactory<? extends T> factory) {
    return collection.toArray(factory.create(collection.size()));
  }

  public static <K, V> V getOrCreate(@NotNull Map<K, V> map, K key, V defaultValue) {
    return map.computeIfAbsent(key, k -> defaultValue);
  }

  public static <T> int count(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    int count = 0;
    for (T t : iterable) if (condition.value(t)) count++;
    return count;
  }

  @SafeVarargs
  public static <T> @NotNull gnu.trove.THashSet<T> newTroveSet(T @NotNull ... items) {
    return new gnu.trove.THashSet<>(Arrays.asList(items));
  }

  public static <T> @NotNull gnu.trove.THashSet<T> newTroveSet(@NotNull Collection<? extends T> items) {
    return new gnu.trove.THashSet<>(items);
  }

  public static <T> @NotNull gnu.trove.THashSet<T> newTroveSet(@NotNull gnu.trove.TObjectHashingStrategy<T> strategy) {
    return new gnu.trove.THashSet<>(strategy);
  }

  public static <K, V> @NotNull gnu.trove.THashMap<K, V> newTroveMap() {
    return new gnu.trove.THashMap<>();
  }

  @SafeVarargs
  public static <T> @NotNull LinkedHashSet<T> newLinkedHashSet(T @NotNull ... items) {
    return new LinkedHashSet<>(Arrays.asList(items));
  }

  public static <T> @NotNull LinkedHashSet<T> newLinkedHashSet(@NotNull Iterable<? extends T> items) {
    LinkedHashSet<T> result = new LinkedHashSet<>();
    for (T t : items) result.add(t);
    return result;
  }

  public static <T> void removeAll(@NotNull Collection<T> collection, @NotNull Collection<? extends T> elements) {
    collection.removeAll(elements);
  }



  public static <T> ArrayList<T> newArrayList() {
    return new ArrayList<>();
  }

  /** Plain strong map: the stand-in keeps what it caches. */
  public static <K, V> ConcurrentMap<K, V> createConcurrentWeakKeyWeakValueMap() {
    return new ConcurrentHashMap<>();
  }

  public static <T> List<T> findAll(Collection<?> collection, Class<T> instanceOf) {
    List<T> result = new ArrayList<>();
    for (Object o : collection) {
      if (instanceOf.isInstance(o)) result.add(instanceOf.cast(o));
    }
    return result;
  }

  public static <T> List<T> immutableList(List<? extends T> list) {
    return Collections.unmodifiableList(new ArrayList<>(list));
  }

  public static <T> @NotNull List<T> reverse(@NotNull List<? extends T> elements) {
    List<T> result = new java.util.ArrayList<>(elements);
    // The result is a separate mutable copy in reverse order; the platform's reverse gives a
    // read-only view that reads the source list back to front, so later changes to the source show
    // through there but not here.
    java.util.Collections.reverse(result);
    return result;
  }

  /** Pairs of the items at the same position, as long as the shorter one lasts. */
  public static <A, B> @NotNull List<com.intellij.openapi.util.Pair<A, B>> zip(@NotNull Iterable<? extends A> first,
                                                                                @NotNull Iterable<? extends B> second) {
    List<com.intellij.openapi.util.Pair<A, B>> result = new ArrayList<>();
    Iterator<? extends A> a = first.iterator();
    Iterator<? extends B> b = second.iterator();
    while (a.hasNext() && b.hasNext()) result.add(com.intellij.openapi.util.Pair.create(a.next(), b.next()));
    return result;
  }

  public static <T> @NotNull List<T> createLockFreeCopyOnWriteList() {
    return new CopyOnWriteArrayList<>();
  }

  /** The mapped values of the collection, as a set. */
  public static <T, V> java.util.@NotNull Set<V> map2Set(@NotNull java.util.Collection<? extends T> collection,
                                                        @NotNull Function<? super T, ? extends V> mapper) {
    java.util.Set<V> result = new java.util.HashSet<>();
    for (T t : collection) result.add(mapper.fun(t));
    return result;
  }

  public static <T, V> @NotNull Set<V> map2Set(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapper) {
    return map2Set(Arrays.asList(array), mapper);
  }

  public static <T, V> @NotNull List<V> map2List(@NotNull Collection<? extends T> collection, @NotNull Function<? super T, ? extends V> mapper) {
    return map(collection, mapper);
  }

  public static <T, V> @NotNull List<V> map2List(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapper) {
    return map(array, mapper);
  }

  @SuppressWarnings("unchecked")
  public static <T, V> V @NotNull [] map2Array(@NotNull Collection<? extends T> collection, @NotNull Class<? super V> aClass,
                                               @NotNull Function<? super T, ? extends V> mapper) {
    V[] result = (V[])java.lang.reflect.Array.newInstance(aClass, collection.size());
    int i = 0;
    for (T t : collection) result[i++] = mapper.fun(t);
    return result;
  }

  public static <T, V> V @NotNull [] map2Array(T @NotNull [] array, @NotNull Class<? super V> aClass,
                                               @NotNull Function<? super T, ? extends V> mapper) {
    return map2Array(Arrays.asList(array), aClass, mapper);
  }

  /** The items in lists under the key each maps to, keys in first-seen order. */
  public static <K, T> @NotNull MultiMap<K, T> groupBy(@NotNull Iterable<? extends T> collection, @NotNull Function<? super T, ? extends K> grouper) {
    MultiMap<K, T> result = MultiMap.createLinked();
    for (T t : collection) result.putValue(grouper.fun(t), t);
    return result;
  }

  /** Adds the element to the list and takes it out again when parent is disposed. */
  public static <T> void add(@NotNull T element, @NotNull Collection<? super T> result, @NotNull com.intellij.openapi.Disposable parentDisposable) {
    result.add(element);
    // The removal is registered even when add returned false, for example when a set already held
    // the element, so disposing the parent can take out an element this call did not put in; the
    // platform's version registers the removal only when add changed the collection.
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> result.remove(element));
  }

  /** For each key of either map, the pair (value in from, value in to) where they differ. */
  public static <K, V> @NotNull Map<K, com.intellij.openapi.util.Couple<V>> diff(@NotNull Map<K, V> from, @NotNull Map<K, V> to) {
    Map<K, com.intellij.openapi.util.Couple<V>> result = new LinkedHashMap<>();
    Set<K> keys = new LinkedHashSet<>(from.keySet());
    keys.addAll(to.keySet());
    for (K key : keys) {
      V a = from.get(key);
      V b = to.get(key);
      if (!Objects.equals(a, b)) result.put(key, com.intellij.openapi.util.Couple.of(a, b));
    }
    return result;
  }

  public static <K extends Enum<K>, V> @NotNull EnumMap<K, V> newEnumMap(@NotNull Class<K> keyType) {
    return new EnumMap<>(keyType);
  }

  @SafeVarargs
  public static <T> @NotNull LinkedList<T> newLinkedList(T @NotNull ... elements) {
    return new LinkedList<>(Arrays.asList(elements));
  }

  /** A map of the pairs the mapping makes of each item; a later key replaces an earlier one. */
  public static <T, K, V> @NotNull Map<K, V> map2Map(@NotNull Collection<? extends T> collection,
                                                    @NotNull Function<? super T, ? extends com.intellij.openapi.util.Pair<? extends K, ? extends V>> mapper) {
    Map<K, V> result = new HashMap<>();
    for (T t : collection) {
      com.intellij.openapi.util.Pair<? extends K, ? extends V> pair = mapper.fun(t);
      result.put(pair.getFirst(), pair.getSecond());
    }
    return result;
  }

  public static <T> @NotNull ArrayList<T> newArrayListWithCapacity(int size) {
    return new ArrayList<>(size);
  }

  /** The last item the iterable gives, or null when it gives none. */
  public static <T> @org.jetbrains.annotations.Nullable T iterateAndGetLastItem(@NotNull Iterable<? extends T> items) {
    T last = null;
    for (T item : items) last = item;
    return last;
  }

  /** The entries of both maps; where both hold a key, the second map's value wins. */
  public static <K, V> @NotNull Map<K, V> union(@NotNull Map<? extends K, ? extends V> first, @NotNull Map<? extends K, ? extends V> second) {
    Map<K, V> result = new HashMap<>(first);
    result.putAll(second);
    return result;
  }

  /** The list from the index on. */
  public static <T> java.util.List<T> subList(java.util.List<T> list, int from) {
    return list.subList(from, list.size());
  }
}
