/*
 * Implements the PSI element for a PHP multi-assignment, where several targets receive values from
 * one right-hand side. Its type is always array, and it reports no single assigned variable. The
 * assigned targets are the direct children that are variables, field references or array accesses,
 * in source order. The assigned value is found as the PHP element following the `=` token.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiassignmentExpressionImpl extends PhpLanguageConstructImpl implements MultiassignmentExpression {
  public MultiassignmentExpressionImpl(ASTNode astNode) {
    super(astNode);
  }

  @NotNull
  @Override
  public PhpType getType()
  {
    return PhpType.ARRAY;
  }

  @NotNull
  @Override
  public List<PhpPsiElement> getVariables()
  {
    // Collects direct children only, keeping plain variables, `$obj->field` references and
    // `$arr[...]` accesses, in the order they appear.
    final List<PhpPsiElement> children = PhpPsiUtil.getChildren(this, new Condition<PsiElement>()
    {
      @Override
      public boolean value(PsiElement e) {
        return e instanceof Variable || e instanceof FieldReference || e instanceof ArrayAccessExpression;
      }
    });

    return children;
  }

  @Nullable
  @Override
  public PhpPsiElement getVariable()
  {
    // Null: a multi-assignment has no single assigned variable; the targets come from
    // getVariables.
    return null;
  }

  public PhpPsiElement getValue_2() {
    // Takes the PHP element right after `=`; with no `=` token the result is null.
    PsiElement assignOperator = findChildByType(PhpTokenTypes.opASGN);
    if (assignOperator != null)
      return PhpPsiUtil.nextPhpPsiElement(assignOperator);
    return null;
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    // Non-PHP visitors get the generic `visitElement` callback.
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpMultiassignmentExpression(this);
    else visitor.visitElement(this);
  }
}
