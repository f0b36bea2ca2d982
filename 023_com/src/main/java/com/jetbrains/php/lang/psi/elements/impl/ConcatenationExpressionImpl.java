/*
 * Gives a PHP concatenation expression file-path references when descending its first children
 * reaches the __DIR__ constant, and otherwise the references a plain binary expression has.
 * getReferences asks getChildConstantReference for that constant and, on a match, passes the whole
 * expression as both arguments to PhpFilePathUtils.getReferences.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConcatenationExpressionImpl extends BinaryExpressionImpl implements ConcatenationExpression {
  public ConcatenationExpressionImpl(ASTNode astNode) {
    super(astNode);
  }

  @NotNull
  public PsiReference[] getReferences() {
    PhpPsiElement constantReference = getChildConstantReference();
    if (constantReference != null && "__DIR__".equals(constantReference.getName())) {
      PsiReference[] references = PhpFilePathUtils.getReferences(this, this);
      return references;
    }
    PsiReference[] references = super.getReferences();
    return references;
  }

  @Nullable
  private PhpPsiElement getChildConstantReference() {
    PhpPsiElement firstPsiChild;
    PhpPsiElement current;

    // Only the leftmost chain of first PSI children is walked, so a constant in a right operand is
    // never found; the result is null once a node has no first child.
    for (firstPsiChild = getFirstPsiChild(), current = firstPsiChild;
         firstPsiChild != null && !(current instanceof ConstantReference);
         firstPsiChild = firstPsiChild.getFirstPsiChild(), current = firstPsiChild) ;
    return current;
  }
}
