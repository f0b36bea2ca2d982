// Stand-in for the IDE platform's PsiUtilCore: the file an element lives in.
package com.intellij.psi.util;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class PsiUtilCore {
  private PsiUtilCore() {
  }

  public static VirtualFile getVirtualFile(PsiElement element) {
    if (element == null) return null;
    PsiFile file = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }
}
