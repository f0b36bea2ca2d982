// Stand-in for the IDE platform's CollectionFactory: maps and sets with special key handling.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class CollectionFactory {
  private CollectionFactory() {
  }

  public static @NotNull Set<String> createCaseInsensitiveStringSet() {
    return new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
  }

  public static @NotNull Set<String> createCaseInsensitiveStringSet(int initialCapacity) {
    return createCaseInsensitiveStringSet();
  }

  public static <V> @NotNull Map<String, V> createCaseInsensitiveStringMap() {
    return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  }

  /** Keys compared by equals; safe for use from several threads (the stand-in holds its keys strongly). */
  public static <K, V> @NotNull java.util.concurrent.ConcurrentMap<K, V> createConcurrentWeakMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  /** Keys of any CharSequence kind compared by their characters. */
  public static <V> @NotNull Map<CharSequence, V> createCharSequenceMap(boolean caseSensitive) {
    return new TreeMap<>((a, b) -> caseSensitive ? a.toString().compareTo(b.toString())
                                                 : a.toString().compareToIgnoreCase(b.toString()));
  }
}
