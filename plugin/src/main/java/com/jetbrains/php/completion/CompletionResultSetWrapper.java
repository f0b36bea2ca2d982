package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

/** Where PHP completion puts its items: a completion result, possibly filtering what it is given. */
public interface CompletionResultSetWrapper {
  void addElement(@NotNull LookupElement element);

  void addAllElements(@NotNull Iterable<? extends LookupElement> elements);

  @NotNull PrefixMatcher getPrefixMatcher();
}
