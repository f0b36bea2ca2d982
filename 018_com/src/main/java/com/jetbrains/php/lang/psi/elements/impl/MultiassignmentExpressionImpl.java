/*
 * PSI node for a PHP assignment with several targets on its left side. It reports the Variable and
 * ArrayAccessExpression children as targets, and finds the assigned value as the first PHP element
 * after the '=' operator.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiassignmentExpressionImpl extends AssignmentExpressionImpl implements MultiassignmentExpression {

  public MultiassignmentExpressionImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  public List<PhpPsiElement> getVariables() {
    // Only direct children that are a Variable or an ArrayAccessExpression count as targets, and
    // every other child is filtered out.
    return PhpPsiUtil.getChildren(this, new Condition<PsiElement>() {
      public boolean value(PsiElement el) {
        return el instanceof Variable || el instanceof ArrayAccessExpression;
      }
    });
  }

  public PhpPsiElement getValue_2() {
    // The value is found by position: it is the first PHP element after the opASGN token, and null
    // is returned when there is no such token.
    PsiElement operator = this.findChildByType(PhpTokenTypes.opASGN);
    if (operator != null) {
      return PhpPsiUtil.nextPhpPsiElement(operator);
    }
    return null;
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpMultiassignmentExpression(this);
    } else {
      visitor.visitElement(this);
    }
  }
}
