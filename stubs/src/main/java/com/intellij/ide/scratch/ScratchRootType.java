// Stand-in for the IDE platform's ScratchRootType: the root of scratch files; the stand-in has no scratch directory.
package com.intellij.ide.scratch;

import com.intellij.openapi.vfs.VirtualFile;

public class ScratchRootType {
  private static final ScratchRootType INSTANCE = new ScratchRootType();

  public static ScratchRootType getInstance() {
    return INSTANCE;
  }

  public boolean containsFile(VirtualFile file) {
    return false;
  }
}
