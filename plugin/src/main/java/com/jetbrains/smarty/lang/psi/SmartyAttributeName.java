/*
 * Attribute-name element whose name is the text of its first identifier child token.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;

public class SmartyAttributeName extends SmartyCompositeElement {

  public SmartyAttributeName(@NotNull ASTNode node) {
    super(node);
  }

  public String getName() {
    PsiElement element = findChildByType(SmartyTokenTypes.IDENTIFIER);
    // With no identifier child the name is "" rather than null.
    return element != null ? element.getText() : "";
  }

}
