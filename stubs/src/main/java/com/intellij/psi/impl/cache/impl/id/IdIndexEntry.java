// Stand-in for the IDE platform's IdIndexEntry: one word of the id index (kept case-insensitively unless asked otherwise).
package com.intellij.psi.impl.cache.impl.id;

import org.jetbrains.annotations.NotNull;

public final class IdIndexEntry {
  private final String myWord;

  public IdIndexEntry(@NotNull String word, boolean caseSensitive) {
    myWord = caseSensitive ? word : word.toLowerCase();
  }

  public @NotNull String getWord() {
    return myWord;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IdIndexEntry && myWord.equals(((IdIndexEntry)o).myWord);
  }

  @Override
  public int hashCode() {
    return myWord.hashCode();
  }
}
