/*
 * The base PSI wrapper for Smarty nodes: it reports the Smarty language and prints its element
 * type's debug name, e.g. "ATTRIBUTE".
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.jetbrains.smarty.SmartyLanguage;

import org.jetbrains.annotations.NotNull;

public class SmartyCompositeElement extends ASTWrapperPsiElement {

  public SmartyCompositeElement(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return SmartyLanguage.INSTANCE;
  }

  @NotNull
  @Override
  public ASTNode getNode() {
    // Only narrows the return type to @NotNull for callers; the behaviour is the superclass's.
    return super.getNode();
  }

  @Override
  public String toString() {
    return getNode().getElementType().toString();
  }
}
