// Stand-in for the IDE platform's PsiSymbolReferenceHints: which references are wanted (at an offset, to a target).
package com.intellij.model.psi;

import com.intellij.model.Symbol;
import org.jetbrains.annotations.Nullable;

public interface PsiSymbolReferenceHints {
  default @Nullable Integer getOffsetInElement() {
    return null;
  }

  default @Nullable Symbol getTarget() {
    return null;
  }
}
