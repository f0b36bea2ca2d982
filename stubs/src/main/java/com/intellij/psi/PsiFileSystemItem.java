// Stand-in for the IDE platform's PsiFileSystemItem: a file or folder seen as a PSI element.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFileSystemItem extends PsiNamedElement, NavigatablePsiElement {
  @Override
  String getName();

  VirtualFile getVirtualFile();

  boolean isDirectory();

  @Override
  PsiFileSystemItem getParent();
}
