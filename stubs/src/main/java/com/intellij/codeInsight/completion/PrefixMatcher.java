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

  /** A matcher of the same kind for another prefix; by default one that checks "starts with", ignoring case. */
  public @NotNull PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
    return new PrefixMatcher(prefix) {
      @Override
      public boolean prefixMatches(@NotNull String name) {
        return name.regionMatches(true, 0, myPrefix, 0, myPrefix.length());
      }
    };
  }

  /** How well a name matches: here the length of the prefix when it matches, else 0. */
  public int matchingDegree(String string) {
    return string != null && prefixMatches(string) ? myPrefix.length() : 0;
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
