// Stand-in for the IDE platform's SimpleMatch: a stretch of code found to repeat an extracted fragment.
package com.intellij.refactoring.extractMethod;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class SimpleMatch {
  private final PsiElement myStartElement;
  private final PsiElement myEndElement;

  public SimpleMatch(@NotNull PsiElement start, @NotNull PsiElement end) {
    myStartElement = start;
    myEndElement = end;
  }

  public PsiElement getStartElement() {
    return myStartElement;
  }

  public PsiElement getEndElement() {
    return myEndElement;
  }
}
