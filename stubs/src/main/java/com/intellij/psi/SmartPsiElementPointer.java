// Stand-in for the IDE platform's SmartPsiElementPointer: a pointer to an element that outlives edits.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface SmartPsiElementPointer<E extends PsiElement> extends com.intellij.model.Pointer<E> {
  E getElement();

  @Override
  default E dereference() {
    return getElement();
  }

  default PsiFile getContainingFile() {
    E element = getElement();
    return element == null ? null : element.getContainingFile();
  }

  Project getProject();

  default VirtualFile getVirtualFile() {
    PsiFile file = getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }
}
