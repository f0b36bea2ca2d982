// Stand-in for the IDE platform's MoveFilesOrDirectoriesUtil: moves files between directories.
package com.intellij.refactoring.move.moveFilesOrDirectories;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

public final class MoveFilesOrDirectoriesUtil {
  private MoveFilesOrDirectoriesUtil() {
  }

  /** Moves the file into the directory; the PSI file stays the same, in its new place. */
  public static void doMoveFile(PsiFile file, PsiDirectory newDirectory) {
    if (newDirectory.equals(file.getContainingDirectory())) return;
    try {
      file.getVirtualFile().move(file, newDirectory.getVirtualFile());
    }
    catch (java.io.IOException e) {
      throw new com.intellij.util.IncorrectOperationException(e.getMessage());
    }
  }
}
