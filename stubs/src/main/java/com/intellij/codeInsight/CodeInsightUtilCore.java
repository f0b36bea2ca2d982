// Stand-in for the IDE platform's CodeInsightUtilCore: finishes the reformatting pending for an element's file (what the
// running command inserted) and hands the element back (the formatting changes only white space around it).
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;

public class CodeInsightUtilCore {
  public static <T extends PsiElement> T forcePsiPostprocessAndRestoreElement(T element) {
    PsiFile file = element == null ? null : element.getContainingFile();
    if (file != null) PostprocessReformattingAspect.getInstance(file.getProject()).doPostponedFormatting(file.getViewProvider());
    return element;
  }
}
