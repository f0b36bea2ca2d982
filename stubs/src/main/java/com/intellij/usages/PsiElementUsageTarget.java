// Stand-in for the IDE platform's PsiElementUsageTarget: a usage search target that is a PSI element.
package com.intellij.usages;

import com.intellij.psi.PsiElement;

public interface PsiElementUsageTarget extends UsageTarget {
  PsiElement getElement();
}
