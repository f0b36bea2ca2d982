// Stand-in for the IDE platform's PsiPolyVariantReference: a reference that may resolve to several elements.
package com.intellij.psi;

public interface PsiPolyVariantReference extends PsiReference {
  ResolveResult[] multiResolve(boolean incompleteCode);
}
