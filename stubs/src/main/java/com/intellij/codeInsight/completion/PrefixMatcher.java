// Stand-in for the IDE platform's PrefixMatcher: decides which names match the prefix typed so far.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.NotNull;

public abstract class PrefixMatcher {
  protected final String myPrefix;

  protected PrefixMatcher(@NotNull String prefix) {
    myPrefix = prefix;
  }

  public @NotNull String getPrefix() {
    return myPrefix;
  }

  public abstract boolean prefixMatches(@NotNull String name);

  public abstract @NotNull PrefixMatcher cloneWithPrefix(@NotNull String prefix);

  /** How well the name matches; higher is better. */
  public int matchingDegree(@NotNull String name) {
    return prefixMatches(name) ? (isStartMatch(name) ? 2 : 1) : 0;
  }

  public boolean isStartMatch(@NotNull String name) {
    return name.regionMatches(true, 0, myPrefix, 0, myPrefix.length());
  }

  /** The matching names, best matches first, then by name. */
  public @NotNull java.util.List<String> sortMatching(@NotNull java.util.Collection<String> names) {
    java.util.List<String> result = new java.util.ArrayList<>();
    for (String name : names) {
      if (prefixMatches(name)) result.add(name);
    }
    result.sort(java.util.Comparator.comparingInt((String name) -> -matchingDegree(name)).thenComparing(java.util.Comparator.naturalOrder()));
    return result;
  }
}
