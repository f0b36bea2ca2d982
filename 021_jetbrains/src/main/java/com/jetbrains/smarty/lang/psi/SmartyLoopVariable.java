/*
 * The PSI element made for DEFINITION nodes, standing for a loop variable that owns a name
 * identifier. Its name is the element's whole text, while getNameIdentifier looks for an
 * identifier child token, so the two differ if the node holds more than that identifier.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class SmartyLoopVariable extends ASTWrapperPsiElement implements PsiNameIdentifierOwner {

  public SmartyLoopVariable(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public String getName() {
    String name = getText();
    // Null text becomes "" to keep the @NotNull contract.
    return name == null ? "" : name;
  }

  @Override
  public PsiElement getNameIdentifier() {
    // Returns null when the node has no identifier child token.
    return findChildByType(SmartyTokenTypes.IDENTIFIER);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    throw new IncorrectOperationException();
  }

  @Override
  public String toString() {
    // Prints the element type's debug name, e.g. DEFINITION.
    return getNode().getElementType().toString();
  }
}
