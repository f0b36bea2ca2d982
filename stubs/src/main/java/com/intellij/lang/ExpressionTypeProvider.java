// Stand-in for the IDE platform's ExpressionTypeProvider: shows the type of the expression at the caret (Show Expression Type).
package com.intellij.lang;

import com.intellij.psi.PsiElement;

import java.util.List;

public abstract class ExpressionTypeProvider<T extends PsiElement> {
  public abstract String getInformationHint(T element);

  public abstract String getErrorHint();

  /** The expressions around the element, innermost first. */
  public abstract List<T> getExpressionsAt(PsiElement elementAt);

  public boolean hasAdvancedInformation() {
    return false;
  }

  public String getAdvancedInformationHint(T element) {
    throw new UnsupportedOperationException();
  }
}
