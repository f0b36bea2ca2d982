// Stand-in for the IDE platform's CompletionResultSet: takes the items a completion provider offers.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

public abstract class CompletionResultSet {
  private final PrefixMatcher myPrefixMatcher;
  private boolean myStopped;

  protected CompletionResultSet() {
    this(PrefixMatcher.plain(""));
  }

  protected CompletionResultSet(@NotNull PrefixMatcher prefixMatcher) {
    myPrefixMatcher = prefixMatcher;
  }

  public abstract void addElement(@NotNull LookupElement element);

  public @NotNull PrefixMatcher getPrefixMatcher() {
    return myPrefixMatcher;
  }

  /** A result set over this one that keeps only the items matching the new prefix. */
  public @NotNull CompletionResultSet withPrefixMatcher(@NotNull PrefixMatcher matcher) {
    CompletionResultSet outer = this;
    return new CompletionResultSet(matcher) {
      @Override
      public void addElement(@NotNull LookupElement element) {
        if (matcher.prefixMatches(element.getLookupString())) outer.addElement(element);
      }

      @Override
      public void stopHere() {
        outer.stopHere();
      }
    };
  }

  public @NotNull CompletionResultSet withPrefixMatcher(@NotNull String prefix) {
    return withPrefixMatcher(myPrefixMatcher.cloneWithPrefix(prefix));
  }

  /** Asks that no later contributor adds items. */
  public void stopHere() {
    myStopped = true;
  }

  public boolean isStopped() {
    return myStopped;
  }

  /** A hint shown under the list of items; nothing shows it here. */
  public void addLookupAdvertisement(@NotNull String text) {
  }

  public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
    for (LookupElement element : elements) {
      addElement(element);
    }
  }
}
