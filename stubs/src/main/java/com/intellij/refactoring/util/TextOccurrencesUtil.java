// Stand-in for the IDE platform's TextOccurrencesUtil: finds a renamed name in comments, strings and plain text (there is no word index here, so none are found).
package com.intellij.refactoring.util;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;


public final class TextOccurrencesUtil {
  private TextOccurrencesUtil() {
  }

  public static void findNonCodeUsages(PsiElement element, String stringToSearch, boolean searchInStringsAndComments,
                                       boolean searchInNonJavaFiles, String newQName, java.util.Collection<? super UsageInfo> result) {
  }
}
