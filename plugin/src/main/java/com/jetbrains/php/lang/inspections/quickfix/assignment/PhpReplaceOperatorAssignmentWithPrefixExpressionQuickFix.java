/*
 * Fills in the operator-assignment details for the generic prefix-expression fix. It supplies the
 * assignment's operator type, the type that counts as plus, and the operator text being replaced.
 */
package com.jetbrains.php.lang.inspections.quickfix.assignment;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/** Replaces {@code $a += 1} with {@code ++$a} and {@code $a -= 1} with {@code --$a}. */
public class PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix
  extends PhpReplaceWithPrefixExpressionQuickFix<SelfAssignmentExpression> {
  public PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix(SelfAssignmentExpression assignment) {
    super(assignment);
  }

  @Override
  protected @NotNull IElementType getOperatorType(@NotNull SelfAssignmentExpression assignment) {
    return assignment.getOperationType();
  }

  @Override
  protected @NotNull IElementType getPlusOperatorType() {
    // An operator equal to this type counts as plus, so "$a += 1" takes the "++" path.
    return PhpTokenTypes.opPLUS_ASGN;
  }

  @Override
  protected @NotNull String getToBeReplacedOperatorText(@NotNull SelfAssignmentExpression assignment) {
    // Any operator other than "+=" is reported as "-=", so only these two operators are expected
    // here.
    return PhpTokenTypes.opPLUS_ASGN.equals(assignment.getOperationType()) ? "+=" : "-=";
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.replace.operator.assignment.with.prefix.expression.family.name");
  }
}
