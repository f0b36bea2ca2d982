// Stand-in for the IDE platform's PrebuiltIndexAwareIdIndexer: an id indexer that could read a shipped (prebuilt) index; the stand-in has none and always indexes the file.
package com.intellij.index;

import com.intellij.psi.impl.cache.impl.id.IdIndexEntry;
import com.intellij.psi.impl.cache.impl.id.IdIndexer;
import com.intellij.util.indexing.FileContent;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.Map;

public abstract class PrebuiltIndexAwareIdIndexer implements IdIndexer {
  public abstract File indexRoot();

  protected abstract String getDirName();

  public abstract @NotNull Map<IdIndexEntry, Integer> idIndexMap(@NotNull FileContent inputData);

  @Override
  public @NotNull Map<IdIndexEntry, Integer> map(@NotNull FileContent inputData) {
    return idIndexMap(inputData);
  }
}
