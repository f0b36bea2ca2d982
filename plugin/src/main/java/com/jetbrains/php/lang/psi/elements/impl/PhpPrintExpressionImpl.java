/*
 * Represents a PHP `print` expression in the tree. It dispatches to the visitor's print callback
 * and exposes its operand as the first PHP child element. Its type is always int, since `print` in
 * PHP evaluates to 1.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpPrintExpressionImpl extends PhpPsiElementImpl implements PhpPrintExpression {

  public PhpPrintExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {

    if (psiElementVisitor instanceof PhpElementVisitor) {
      PhpElementVisitor elementVisitor = (PhpElementVisitor) psiElementVisitor;
      elementVisitor.visitPhpPrint(this);
    }
    else {
      // Visitors that are not PHP-specific get the generic element callback.
      psiElementVisitor.visitElement(this);
    }
  }

  public PhpPsiElement getArgument() {
    // Returns null when there is no composite child, or when the first composite child is not a
    // PHP element.
    return getFirstPsiChild();
  }

  @Override
  @NotNull
  public PhpType getType() {
    PhpType type = PhpType.INT;
    if (type == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpPrintExpressionImpl.getType must not return null");
    } else {
      return type;
    }
  }
}
