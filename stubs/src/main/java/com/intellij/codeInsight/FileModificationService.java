// Stand-in for the IDE platform's FileModificationService: makes files ready for a change (here: says whether they may be written).
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;

import java.util.Collection;

public class FileModificationService {
  private static final FileModificationService INSTANCE = new FileModificationService();

  public static FileModificationService getInstance() {
    return INSTANCE;
  }

  public boolean prepareFileForWrite(PsiElement file) {
    return file != null && file.isWritable();
  }

  public boolean preparePsiElementsForWrite(Collection<? extends PsiElement> elements) {
    for (PsiElement element : elements) {
      if (!prepareFileForWrite(element)) return false;
    }
    return true;
  }
}
