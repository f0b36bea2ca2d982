// Stand-in for the IDE platform's PsiDirectory: a folder seen as a PSI element.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiDirectory extends PsiFileSystemItem {
  PsiDirectory[] EMPTY_ARRAY = new PsiDirectory[0];

  @Override
  VirtualFile getVirtualFile();

  @Override
  default boolean isDirectory() {
    return true;
  }

  PsiDirectory getParentDirectory();

  @Override
  default PsiDirectory getParent() {
    return getParentDirectory();
  }

  PsiDirectory[] getSubdirectories();

  PsiFile[] getFiles();

  PsiDirectory findSubdirectory(String name);

  default PsiDirectory createSubdirectory(String name) {
    throw new com.intellij.util.IncorrectOperationException("Cannot create folders here");
  }

  PsiFile findFile(String name);

  /** Shows the processor the folder's subfolders, then its files, until it returns false; false if it stopped. */
  default boolean processChildren(com.intellij.psi.search.PsiElementProcessor<? super PsiFileSystemItem> processor) {
    for (PsiDirectory directory : getSubdirectories()) {
      if (!processor.execute(directory)) return false;
    }
    for (PsiFile file : getFiles()) {
      if (!processor.execute(file)) return false;
    }
    return true;
  }
}
