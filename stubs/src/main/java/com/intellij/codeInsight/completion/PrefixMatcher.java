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

  /** How well a name matches: here the length of the prefix when it matches, else 0. */
  public int matchingDegree(String string) {
    return string != null && prefixMatches(string) ? myPrefix.length() : 0;
  }
}
