// Stand-in for the IDE platform's statistics utilities: merging usage sets.
package com.intellij.internal.statistic.utils;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class StatisticsUtilKt {
  private StatisticsUtilKt() {
  }

  /** Sums the values of usages with the same key. */
  public static @NotNull Set<UsageDescriptor> merge(@NotNull Set<UsageDescriptor> first, @NotNull Set<UsageDescriptor> second) {
    Map<String, Integer> sums = new LinkedHashMap<>();
    for (UsageDescriptor d : first) sums.merge(d.getKey(), d.getValue(), Integer::sum);
    for (UsageDescriptor d : second) sums.merge(d.getKey(), d.getValue(), Integer::sum);
    Set<UsageDescriptor> result = new LinkedHashSet<>();
    sums.forEach((k, v) -> result.add(new UsageDescriptor(k, v)));
    return result;
  }
}
