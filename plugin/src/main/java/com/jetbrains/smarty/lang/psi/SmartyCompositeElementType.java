/*
 * The element type for composite Smarty nodes: it builds a plain CompositeElement for the tree and
 * by default wraps it in a generic SmartyCompositeElement. Anonymous subclasses override
 * createPsiElement to supply a specialised PSI class.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.ICompositeElementType;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.SmartyLanguage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class SmartyCompositeElementType extends IElementType implements ICompositeElementType {

  public SmartyCompositeElementType(@NotNull @NonNls String debugName) {
    // Ties the type to the Smarty language; debugName becomes the text that toString shows on
    // elements of this type.
    super(debugName, SmartyLanguage.INSTANCE);
  }

  public PsiElement createPsiElement(ASTNode node) {
    return new SmartyCompositeElement(node);
  }

  @NotNull
  @Override
  public ASTNode createCompositeNode() {
    return new CompositeElement(this);
  }
}
