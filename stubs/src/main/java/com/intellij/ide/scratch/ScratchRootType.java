// Stand-in for the IDE platform's ScratchRootType: the root of scratch files, the IDE's scratch folder (PathManager).
package com.intellij.ide.scratch;

import com.intellij.openapi.vfs.VirtualFile;

public class ScratchRootType {
  private static final ScratchRootType INSTANCE = new ScratchRootType();

  public static ScratchRootType getInstance() {
    return INSTANCE;
  }

  public boolean containsFile(VirtualFile file) {
    return file != null && java.nio.file.Path.of(file.getPath()).toAbsolutePath().normalize()
      .startsWith(java.nio.file.Path.of(com.intellij.openapi.application.PathManager.getScratchPath()).toAbsolutePath().normalize());
  }
}
