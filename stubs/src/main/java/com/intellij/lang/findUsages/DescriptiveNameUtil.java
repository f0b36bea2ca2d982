// Stand-in for the IDE platform's DescriptiveNameUtil: a name for an element in messages.
package com.intellij.lang.findUsages;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

public final class DescriptiveNameUtil {
  private DescriptiveNameUtil() {
  }

  /** The element's name where it has one, else its text. */
  public static String getDescriptiveName(PsiElement element) {
    String name = element instanceof PsiNamedElement named ? named.getName() : null;
    return name != null ? name : element.getText();
  }
}
