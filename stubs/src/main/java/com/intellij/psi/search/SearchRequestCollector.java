// Stand-in for the IDE platform's SearchRequestCollector: words that a search should also look for, with their scope.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestCollector {
  /** A word to look for in the scope, in the given contexts, on behalf of the searched element. */
  public record WordRequest(String word, SearchScope scope, short searchContext, boolean caseSensitive, PsiElement searchTarget,
                            RequestResultProcessor processor) {
  }

  private final List<WordRequest> myWords = new ArrayList<>();

  public void searchWord(@NotNull String word, @NotNull SearchScope searchScope, short searchContext, boolean caseSensitive,
                         @NotNull PsiElement searchTarget) {
    myWords.add(new WordRequest(word, searchScope, searchContext, caseSensitive, searchTarget, null));
  }

  /** The same, with the searcher's own handling of each occurrence (else: the references there to the target). */
  public void searchWord(@NotNull String word, @NotNull SearchScope searchScope, short searchContext, boolean caseSensitive,
                         @NotNull PsiElement searchTarget, @NotNull RequestResultProcessor processor) {
    myWords.add(new WordRequest(word, searchScope, searchContext, caseSensitive, searchTarget, processor));
  }

  public @NotNull List<WordRequest> getWordRequests() {
    return myWords;
  }
}
