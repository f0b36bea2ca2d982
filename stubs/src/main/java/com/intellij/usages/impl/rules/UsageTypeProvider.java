// Stand-in for the IDE platform's UsageTypeProvider: tells the kind of a usage element (null: not known here).
package com.intellij.usages.impl.rules;

import com.intellij.psi.PsiElement;

public interface UsageTypeProvider {
  UsageType getUsageType(PsiElement element);
}
