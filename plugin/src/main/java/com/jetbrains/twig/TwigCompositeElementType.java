package com.jetbrains.twig;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a composite node the Twig parser builds; TwigParserDefinition asks it for the node's PSI.
 */
public class TwigCompositeElementType extends TwigElementType {
  public TwigCompositeElementType(@NotNull String debugName) {
    super(debugName);
  }

  public PsiElement createPsiElement(ASTNode node) {
    return new ASTWrapperPsiElement(node);
  }
}
