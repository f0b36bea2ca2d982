// Stand-in for the IDE platform's FileModificationService: makes files writable before a change (they always are here).
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class FileModificationService {
  private static final FileModificationService INSTANCE = new FileModificationService();

  public static FileModificationService getInstance() {
    return INSTANCE;
  }

  public boolean prepareFileForWrite(PsiFile file) {
    return true;
  }

  public boolean preparePsiElementForWrite(PsiElement element) {
    return true;
  }

  public boolean preparePsiElementsForWrite(PsiElement... elements) {
    return true;
  }

  public boolean preparePsiElementsForWrite(java.util.Collection<? extends PsiElement> elements) {
    return true;
  }
}
