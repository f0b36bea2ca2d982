// Stand-in for the IDE platform's IdentifierHighlighterPass: finds the usages of an element in a file to highlight (reference search is absent here).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public final class IdentifierHighlighterPass {
  private IdentifierHighlighterPass() {
  }

  public static @NotNull Collection<TextRange> getUsages(@NotNull PsiElement target, @NotNull PsiElement scope, boolean withDeclarations) {
    return Collections.emptyList();
  }
}
