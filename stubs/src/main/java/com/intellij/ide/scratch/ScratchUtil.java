// Stand-in for the IDE platform's ScratchUtil: whether a file is a scratch file.
package com.intellij.ide.scratch;

import com.intellij.openapi.vfs.VirtualFile;

public final class ScratchUtil {
  private ScratchUtil() {
  }

  public static boolean isScratch(VirtualFile file) {
    return ScratchRootType.getInstance().containsFile(file);
  }
}
