// Stand-in for the IDE platform's PsiElement2UsageTargetAdapter: a PSI element as the target of a usage search.
package com.intellij.find.findUsages;

import com.intellij.psi.PsiElement;
import com.intellij.usages.PsiElementUsageTarget;
import com.intellij.usages.UsageTarget;

public class PsiElement2UsageTargetAdapter implements PsiElementUsageTarget {
  private final PsiElement myElement;

  public PsiElement2UsageTargetAdapter(PsiElement element) {
    myElement = element;
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  public static UsageTarget[] convert(PsiElement[] elements) {
    UsageTarget[] targets = new UsageTarget[elements.length];
    for (int i = 0; i < elements.length; i++) targets[i] = new PsiElement2UsageTargetAdapter(elements[i]);
    return targets;
  }
}
