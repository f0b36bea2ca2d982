// Stand-in for the IDE platform's CompletionResultSet: takes the items a completion provider offers.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

public abstract class CompletionResultSet {
  public abstract void addElement(@NotNull LookupElement element);

  public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
    for (LookupElement element : elements) {
      addElement(element);
    }
  }

  /** Other providers are not asked after this one (the stand-in asks only one). */
  public void stopHere() {
  }

  /** Matches every name, as the stand-in keeps no typed prefix. */
  public PrefixMatcher getPrefixMatcher() {
    return new com.intellij.codeInsight.completion.impl.CamelHumpMatcher("");
  }
}
