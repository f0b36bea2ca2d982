/*
 * Supplies the hooks that the generic prefix-expression fix needs for a plain assignment such as
 * $a = $a + 1. The operator is read from the binary expression on the right side and compared with
 * PHP's plus token, and "=" is reported as the operator being replaced in the fix name.
 */
package com.jetbrains.php.lang.inspections.quickfix.assignment;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpReplaceAssignmentWithPrefixExpressionQuickFix
  extends PhpReplaceWithPrefixExpressionQuickFix<AssignmentExpression> {
  public PhpReplaceAssignmentWithPrefixExpressionQuickFix(AssignmentExpression assignment) {
    super(assignment);
  }

  @Override
  protected @NotNull IElementType getOperatorType(@NotNull AssignmentExpression assignment) {
    // The cast requires the assigned value to be a binary expression; any other value fails here.
    BinaryExpression expression = (BinaryExpression)assignment.getValue();

    assert expression != null;

    PsiElement operation = expression.getOperation();

    assert operation != null;

    // The base class compares this token type with opPLUS, so + gives "++" and any other operator
    // gives "--".
    return PsiUtilCore.getElementType(operation);
  }

  @Override
  protected @NotNull IElementType getPlusOperatorType() {
    return PhpTokenTypes.opPLUS;
  }

  @Override
  protected @NotNull String getToBeReplacedOperatorText(@NotNull AssignmentExpression assignment) {
    // The text shown in the fix name is always "=", whatever the binary operator on the right is.
    return "=";
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.replace.assignment.with.prefix.expression.family.name");
  }
}
