// Stand-in for the IDE platform's PsiScopeProcessor: receives the declarations seen while resolving.
package com.intellij.psi.scope;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;

public interface PsiScopeProcessor {
  boolean execute(PsiElement element, ResolveState state);

  default <T> T getHint(Key<T> hintKey) {
    return null;
  }
}
