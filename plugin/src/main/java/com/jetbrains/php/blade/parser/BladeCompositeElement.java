package com.jetbrains.php.blade.parser;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/**
 * The base of Blade's composite PSI elements: a wrapper over its tree node.
 */
public class BladeCompositeElement extends ASTWrapperPsiElement {
  public BladeCompositeElement(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public String toString() {
    return "Blade:" + getNode().getElementType();
  }
}
