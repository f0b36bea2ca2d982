// Stand-in for the IDE platform's PsiFile: a file's syntax tree root.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  String getName();

  VirtualFile getVirtualFile();
}
