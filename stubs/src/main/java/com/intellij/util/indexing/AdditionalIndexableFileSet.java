// Stand-in for the IDE platform's AdditionalIndexableFileSet: the extra roots that contributors add to the index.
package com.intellij.util.indexing;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

public final class AdditionalIndexableFileSet {
  private AdditionalIndexableFileSet() {
  }

  /** True when any of the files is no longer valid, so a cached set must be built again. */
  public static boolean filesInvalidated(Collection<? extends VirtualFile> files) {
    for (VirtualFile file : files) {
      if (!file.isValid()) return true;
    }
    return false;
  }
}
