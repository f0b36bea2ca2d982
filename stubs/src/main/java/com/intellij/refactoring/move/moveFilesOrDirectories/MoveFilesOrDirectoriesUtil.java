// Stand-in for the IDE platform's MoveFilesOrDirectoriesUtil: moves files between directories.
package com.intellij.refactoring.move.moveFilesOrDirectories;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

public final class MoveFilesOrDirectoriesUtil {
  private MoveFilesOrDirectoriesUtil() {
  }

  /** Puts a copy of the file into the directory and deletes the original. */
  public static void doMoveFile(PsiFile file, PsiDirectory newDirectory) {
    if (file.getContainingDirectory() == newDirectory) return;
    newDirectory.add(file);
    file.delete();
  }
}
