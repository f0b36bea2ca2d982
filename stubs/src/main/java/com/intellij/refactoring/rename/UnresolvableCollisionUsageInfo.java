// Stand-in for the IDE platform's UnresolvableCollisionUsageInfo: a usage that a rename would break, with why.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;

public abstract class UnresolvableCollisionUsageInfo extends UsageInfo {
  private final PsiElement myReferencedElement;

  public UnresolvableCollisionUsageInfo(PsiElement element, PsiElement referencedElement) {
    super(element);
    myReferencedElement = referencedElement;
  }

  public PsiElement getReferencedElement() {
    return myReferencedElement;
  }

  public abstract String getDescription();
}
