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

  /** A matcher of the same kind for another prefix. */
  public @NotNull PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
    return plain(prefix);
  }

  /** Matches names that start with the prefix, ignoring case. */
  public static @NotNull PrefixMatcher plain(@NotNull String prefix) {
    return new PrefixMatcher(prefix) {
      @Override
      public boolean prefixMatches(@NotNull String name) {
        return name.regionMatches(true, 0, myPrefix, 0, myPrefix.length());
      }
    };
  }
}
