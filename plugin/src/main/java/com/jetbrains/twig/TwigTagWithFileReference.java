package com.jetbrains.twig;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/**
 * A generic Twig tag ({% include %}, {% extends %}, ...), whose string arguments may name other templates.
 */
public class TwigTagWithFileReference extends ASTWrapperPsiElement {
  public TwigTagWithFileReference(@NotNull ASTNode node) {
    super(node);
  }
}
