// Stand-in for the IDE platform's CompletionSorter: the chain of weighers completion items are sorted by.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElementWeigher;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompletionSorter {
  private final List<LookupElementWeigher> myWeighers;

  private CompletionSorter(List<LookupElementWeigher> weighers) {
    myWeighers = weighers;
  }

  public static @NotNull CompletionSorter emptySorter() {
    return new CompletionSorter(new ArrayList<>());
  }

  /** The platform's default chain; here it starts empty. */
  public static @NotNull CompletionSorter defaultSorter(@NotNull CompletionParameters parameters, @NotNull PrefixMatcher matcher) {
    return emptySorter();
  }

  public @NotNull CompletionSorter weighBefore(@NotNull String beforeId, LookupElementWeigher @NotNull ... weighers) {
    return insert(beforeId, 0, weighers);
  }

  public @NotNull CompletionSorter weighAfter(@NotNull String afterId, LookupElementWeigher @NotNull ... weighers) {
    return insert(afterId, 1, weighers);
  }

  public @NotNull CompletionSorter weigh(@NotNull LookupElementWeigher weigher) {
    List<LookupElementWeigher> list = new ArrayList<>(myWeighers);
    list.add(weigher);
    return new CompletionSorter(list);
  }

  /** Puts the weighers next to the one with the id, or at the end when there is none. */
  private CompletionSorter insert(String anchorId, int shift, LookupElementWeigher[] weighers) {
    List<LookupElementWeigher> list = new ArrayList<>(myWeighers);
    int index = list.size();
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).toString().equals(anchorId)) {
        index = i + shift;
        break;
      }
    }
    list.addAll(index, Arrays.asList(weighers));
    return new CompletionSorter(list);
  }

  public @NotNull List<LookupElementWeigher> getWeighers() {
    return myWeighers;
  }
}
