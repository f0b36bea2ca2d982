/*
 * A named PSI element for a Smarty config variable whose name is the text of its first child,
 * taken only when that child is an identifier token; renaming through setName throws instead.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class SmartyConfigVariable extends SmartyCompositeElement implements PsiNamedElement {

  public SmartyConfigVariable(@NotNull ASTNode astNode) {
    super(astNode);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    throw new IncorrectOperationException("Not supported yet");
  }

  @NotNull
  @Override
  public String getName() {
    PsiElement id = getFirstChild();
    ASTNode node = id == null ? null : id.getNode();
    String text;
    // A missing first child, a first child that isn't an identifier (such as leading whitespace),
    // or null text all give "", which keeps the @NotNull contract.
    if (node == null || node.getElementType() != SmartyTokenTypes.IDENTIFIER || (text = node.getText()) == null) {
      return "";
    }
    else {
      return text;
    }
  }
}
