// Stand-in for the IDE platform's IdTableBuilding: an id indexer made from a language's words scanner.
package com.intellij.psi.impl.cache.impl.id;

import com.intellij.lang.cacheBuilder.WordOccurrence;
import com.intellij.lang.cacheBuilder.WordsScanner;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

public final class IdTableBuilding {
  private IdTableBuilding() {
  }

  /** Each word the scanner finds, with a bit per kind of place (code, comments, literals, foreign language) it occurs in. */
  public static @NotNull IdIndexer createDefaultIndexer(@NotNull WordsScanner scanner) {
    return inputData -> {
      Map<IdIndexEntry, Integer> result = new HashMap<>();
      scanner.processWords(inputData.getContentAsText(), (WordOccurrence occurrence) -> {
        String word = occurrence.getBaseText().subSequence(occurrence.getStart(), occurrence.getEnd()).toString();
        result.merge(new IdIndexEntry(word, false), 1 << occurrence.getKind().ordinal(), (a, b) -> a | b);
        return true;
      });
      return result;
    };
  }
}
