/*
 * PSI node for a PHP 'new' expression. It gives access to the instantiated class reference and the
 * constructor arguments, and routes PHP visitors to their own callback.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class NewExpressionImpl extends PhpExpressionImpl implements NewExpression {

  public NewExpressionImpl(ASTNode astNode) {
    super(astNode);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpNewExpression(this);
    } else {
      visitor.visitElement(this);
    }
  }

  public ClassReference getClassReference() {
    // Only the first PHP child is checked, and if that child is any other kind of element, null is
    // returned.
    PhpPsiElement first = getFirstPsiChild();
    if (first instanceof ClassReference) {
      return (ClassReference) first;
    }
    return null;
  }

  public ParameterList getParameterList() {
    return (ParameterList) findChildByClass(ParameterList.class);
  }

  @NotNull
  public PsiElement[] getParameters() {
    final ParameterList parameterList = getParameterList();
    // A missing parameter list yields an empty array, so a result is returned even without an
    // argument list.
    final PsiElement[] psiElements = parameterList != null ? parameterList.getParameters() : PsiElement.EMPTY_ARRAY;
    return psiElements;
  }
}
