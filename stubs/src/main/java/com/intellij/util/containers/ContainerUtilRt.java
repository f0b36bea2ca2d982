// Stand-in for the IDE platform's ContainerUtilRt: collection factories.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.*;

public final class ContainerUtilRt {
  private ContainerUtilRt() {
  }

  @SafeVarargs
  public static <T> @NotNull ArrayList<T> newArrayList(T @NotNull ... items) {
    return new ArrayList<>(Arrays.asList(items));
  }

  public static <T> @NotNull ArrayList<T> newArrayList(@NotNull Iterable<? extends T> items) {
    return ContainerUtil.newArrayList(items);
  }

  @SafeVarargs
  public static <T> @NotNull HashSet<T> newHashSet(T @NotNull ... items) {
    return new HashSet<>(Arrays.asList(items));
  }

  public static <T> @NotNull HashSet<T> newHashSet(@NotNull Iterable<? extends T> items) {
    return ContainerUtil.newHashSet(items);
  }

  public static <K, V> @NotNull HashMap<K, V> newHashMap() {
    return new HashMap<>();
  }

  @SafeVarargs
  public static <T> @NotNull LinkedHashSet<T> newLinkedHashSet(T @NotNull ... items) {
    return new LinkedHashSet<>(Arrays.asList(items));
  }
}
