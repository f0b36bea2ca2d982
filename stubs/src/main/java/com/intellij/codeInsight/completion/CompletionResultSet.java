// Stand-in for the IDE platform's CompletionResultSet: takes the items a completion provider offers.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

public abstract class CompletionResultSet {
  private boolean myStopped;

  public abstract void addElement(@NotNull LookupElement element);

  /** The matcher for the prefix typed so far; by default it accepts every name. */
  public @NotNull PrefixMatcher getPrefixMatcher() {
    return new PrefixMatcher("") {
      @Override
      public boolean prefixMatches(@NotNull String name) {
        return true;
      }
    };
  }

  /** No other contributor runs after this one. */
  public void stopHere() {
    myStopped = true;
  }

  public boolean isStopped() {
    return myStopped;
  }

  public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
    for (LookupElement element : elements) {
      addElement(element);
    }
  }
}
