// Stand-in for the IDE platform's DomReferenceInjector: expands macros in DOM values and adds references to them.
package com.intellij.util.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public interface DomReferenceInjector {
  String resolveString(String unresolvedText, ConvertContext context);

  PsiReference[] inject(String unresolvedText, PsiElement element, ConvertContext context);
}
