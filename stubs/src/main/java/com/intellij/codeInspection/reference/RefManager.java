// Stand-in for the IDE platform's RefManager: the reference graph a global inspection builds over its scope.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public abstract class RefManager {
  /** The graph node of the element; none in the stand-in, which builds no graph. */
  public @Nullable RefElement getReference(@Nullable PsiElement element) {
    return null;
  }

  /** The scope the graph was built over; none in the stand-in. */
  public @Nullable com.intellij.analysis.AnalysisScope getScope() {
    return null;
  }

  /** Visits every node of the graph; the stand-in's graph is empty. */
  public void iterate(@org.jetbrains.annotations.NotNull RefVisitor visitor) {
  }

  public boolean belongsToScope(@Nullable PsiElement element) {
    com.intellij.analysis.AnalysisScope scope = getScope();
    return element != null && (scope == null || scope.contains(element));
  }
}
