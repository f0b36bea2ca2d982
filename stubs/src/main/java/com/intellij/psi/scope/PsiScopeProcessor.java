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

  /** Something that happened during the walk (a scope entered, a declaration seen, ...). */
  interface Event {
    Event SET_DECLARATION_HOLDER = new Event() {
    };
  }

  default void handleEvent(Event event, Object associated) {
  }
}
