// Stand-in for the IDE platform's WritingAccessProvider: may refuse edits to some files (e.g. generated or read-only ones).
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public abstract class WritingAccessProvider {
  /** The files that may not be written; none by default. */
  public @NotNull Collection<VirtualFile> requestWriting(VirtualFile @NotNull ... files) {
    return Collections.emptyList();
  }

  public boolean isPotentiallyWritable(@NotNull VirtualFile file) {
    return true;
  }
}
