// Stand-in for the IDE platform's Lookup: the completion popup and the file it completes in.
package com.intellij.codeInsight.lookup;

import com.intellij.psi.PsiFile;

public interface Lookup {
  PsiFile getPsiFile();

  LookupElement getCurrentItem();

  /** The element at the caret where completion runs; none by default. */
  default com.intellij.psi.PsiElement getPsiElement() {
    return null;
  }
}
