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

  /** A result set that passes on to the same consumer as this one the items whose lookup strings match another prefix. */
  public @NotNull CompletionResultSet withPrefixMatcher(@NotNull PrefixMatcher matcher) {
    CompletionResultSet base = this;
    CompletionResultSet consumer = consumer();
    return new CompletionResultSet() {
      @Override
      public void addElement(@NotNull LookupElement element) {
        for (String lookupString : element.getAllLookupStrings()) {
          if (matcher.prefixMatches(lookupString)) {
            consumer.addElement(element);
            return;
          }
        }
      }

      @Override
      CompletionResultSet consumer() {
        return consumer;
      }

      @Override
      public @NotNull PrefixMatcher getPrefixMatcher() {
        return matcher;
      }

      @Override
      public void stopHere() {
        super.stopHere();
        base.stopHere();
      }
    };
  }

  /** The set that takes the items that pass this one's matcher: the set it was derived from by another matcher's. */
  CompletionResultSet consumer() {
    return this;
  }

  public @NotNull CompletionResultSet withPrefixMatcher(@NotNull String prefix) {
    return withPrefixMatcher(getPrefixMatcher().cloneWithPrefix(prefix));
  }

  /** Items are not sorted here, so the sorter is not used. */
  public @NotNull CompletionResultSet withRelevanceSorter(@NotNull CompletionSorter sorter) {
    return this;
  }

  /** A hint shown at the bottom of the completion list (no list here). */
  public void addLookupAdvertisement(@NotNull String text) {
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
