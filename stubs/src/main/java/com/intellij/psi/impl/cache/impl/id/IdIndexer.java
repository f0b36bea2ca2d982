// Stand-in for the IDE platform's IdIndexer: the words (ids) of a file, each with the kinds of places it occurs in.
package com.intellij.psi.impl.cache.impl.id;

import com.intellij.util.indexing.FileContent;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

public interface IdIndexer {
  @NotNull Map<IdIndexEntry, Integer> map(@NotNull FileContent inputData);
}
