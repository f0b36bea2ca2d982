/*
 * A quick fix that turns an assignment into a prefix expression, built on a generic base class
 * whose hooks it fills in for AssignmentExpression: where to find the operator, which token counts
 * as plus, and what text is being replaced.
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

public class PhpReplaceAssignmentWithPrefixExpressionQuickFix extends PhpReplaceWithPrefixExpressionQuickFix<AssignmentExpression> {

  public PhpReplaceAssignmentWithPrefixExpressionQuickFix(AssignmentExpression assignment) {
    super(assignment);
  }

  @NotNull
  @Override
  protected IElementType getOperatorType(@NotNull AssignmentExpression assignment) {
    // The assignment's value must be a binary expression; any other value makes the cast throw,
    // and a null value fails the assert.
    BinaryExpression expression = (BinaryExpression)assignment.getValue();
    assert expression != null;
    PsiElement operation = expression.getOperation();
    assert operation != null;

    // The operator is returned as a token type, not as text, so it can be compared directly with
    // the plus token from getPlusOperatorType.
    return PsiUtilCore.getElementType(operation);
  }

  @NotNull
  @Override
  protected IElementType getPlusOperatorType() {
    // The PHP plus token is the one to compare the binary operator against.
    return PhpTokenTypes.opPLUS;
  }

  @NotNull
  @Override
  protected String getToBeReplacedOperatorText(@NotNull AssignmentExpression assignment) {
    // Always "=", whatever the assignment holds, because the replaced operator is the plain
    // assignment sign.
    return "=";
  }

  @NotNull
  @Override
  @Nls
  public String getFamilyName() {
    return PhpBundle.message("quickfix.replace.assignment.with.prefix.expression.family.name");
  }
}
