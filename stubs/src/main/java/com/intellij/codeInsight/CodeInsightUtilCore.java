// Stand-in for the IDE platform's CodeInsightUtilCore: finishes pending reformatting of an element (none is ever
// pending here) and hands the element back.
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;

public class CodeInsightUtilCore {
  public static <T extends PsiElement> T forcePsiPostprocessAndRestoreElement(T element) {
    return element;
  }
}
