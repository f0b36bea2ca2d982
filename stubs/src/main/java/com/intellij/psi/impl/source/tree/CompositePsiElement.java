// Stand-in for the IDE platform's CompositePsiElement: an inner tree node that is its own PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class CompositePsiElement extends CompositeElement implements NodeBackedPsi {
  protected CompositePsiElement(@NotNull IElementType type) {
    super(type);
  }

  @Override
  public PsiElement getPsi() {
    return this;
  }

  @Override
  public ASTNode getNode() {
    return this;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + getElementType() + ")";
  }
}
