// Stand-in for the IDE platform's RefManager: the reference graph a global inspection builds over its scope.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public abstract class RefManager {
  /** The graph node of the element; none in the stand-in, which builds no graph. */
  public @Nullable RefElement getReference(@Nullable PsiElement element) {
    return null;
  }
}
