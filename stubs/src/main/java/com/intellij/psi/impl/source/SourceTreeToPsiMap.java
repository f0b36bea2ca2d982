// Stand-in for the IDE platform's SourceTreeToPsiMap: between tree nodes and PSI elements.
package com.intellij.psi.impl.source;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public final class SourceTreeToPsiMap {
  private SourceTreeToPsiMap() {
  }

  public static @Nullable PsiElement treeElementToPsi(@Nullable ASTNode node) {
    return node == null ? null : node.getPsi();
  }

  public static @Nullable ASTNode psiElementToTree(@Nullable PsiElement element) {
    return element == null ? null : element.getNode();
  }
}
