/*
 * Implements a PHP goto label as a named element whose rename replaces only its name token.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpGotoLabelImpl extends PhpNamedElementImpl implements PhpGotoLabel {

  public PhpGotoLabelImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpGotoLabel(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode oldNameNode = getNameNode();
    // Renames only when the name differs and the current name node is an identifier token. The new
    // node comes from parsing the name plus a colon as a label, for example bar: for bar, and
    // replaces the old node in its parent. This element is returned in every case.
    if (oldNameNode != null && !name.equals(getName()) && oldNameNode.getElementType() == PhpTokenTypes.IDENTIFIER) {
      PhpGotoLabel labelReference = PhpPsiElementFactory.createFromText(getProject(), PhpGotoLabel.class, name + ":");
      assert labelReference != null;
      final ASTNode newNameNode = labelReference.getNameNode();
      assert newNameNode != null;
      oldNameNode.getTreeParent().replaceChild(oldNameNode, newNameNode);
    }
    return this;
  }
}
