/*
 * A quick fix that rewrites a plain assignment whose value is a binary expression into a compound
 * one, so "$a = $a + 1" becomes "$a += 1". It builds the new code as text from the variable, the
 * binary operator and the operand that is not the variable. It then parses that text into a
 * SelfAssignmentExpression and swaps it into the tree in place of the old assignment.
 */
package com.jetbrains.php.lang.inspections.quickfix.assignment;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class ReplaceAssignmentWithOperatorAssignmentQuickFix implements LocalQuickFix {
  @Nls
  private final String myName;

  /**
   * The display name is supplied by the caller and returned unchanged by getName; the family name
   * always comes from the bundle.
   */
  public ReplaceAssignmentWithOperatorAssignmentQuickFix(@Nls String name) {
    myName = name;
  }

  @NotNull
  public String getReplacementExpressionString(@NotNull AssignmentExpression assignment) {
    StringBuilder newExpression = new StringBuilder();

    PhpPsiElement variable = assignment.getVariable();
    assert variable != null;
    newExpression.append(variable.getText());

    // The value must be a binary expression; otherwise the cast throws.
    BinaryExpression expression = (BinaryExpression)assignment.getValue();
    assert expression != null;
    newExpression.append(" ").append(getOperatorText(expression)).append("= ");

    PsiElement leftOperand = expression.getLeftOperand();
    PsiElement rightOperand = expression.getRightOperand();
    assert leftOperand != null && rightOperand != null;

    // Keeps the operand that differs from the variable. "$a = $a - $b" gives "$a -= $b", and "$a =
    // $b * $a" gives "$a *= $b". If neither operand matches, the left one is kept. For
    // non-commutative operators such as "-", that case changes the meaning.
    PsiElement operand = PsiEquivalenceUtil.areElementsEquivalent(variable, leftOperand) ? rightOperand : leftOperand;
    newExpression.append(operand.getText());

    return newExpression.toString();
  }

  /**
   * Returns the operator's source text, for example "+" or ".", which the caller then joins to
   * "=".
   */
  public static String getOperatorText(@NotNull BinaryExpression expression) {
    PsiElement operation = expression.getOperation();
    assert operation != null;
    return operation.getText();
  }

  @NotNull
  @Override
  public @Nls String getName() {
    return myName;
  }

  @NotNull
  @Override
  @Nls
  public String getFamilyName() {
    return getFamilyNameText();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The element flagged in the problem must be the assignment itself, or the cast fails.
    AssignmentExpression assignment = (AssignmentExpression)descriptor.getPsiElement();

    String replacementExpression = getReplacementExpressionString(assignment);
    SelfAssignmentExpression newExpressionElement = PhpPsiElementFactory.createFromText(project, SelfAssignmentExpression.class, replacementExpression);
    assert newExpressionElement != null;
    // Replacing the node in the tree writes the change into the file.
    assignment.replace(newExpressionElement);
  }

  @Nls
  private static String getFamilyNameText() {
    return PhpBundle.message("quickfix.replace.assignment.with.operator.assignment.family.name");
  }
}
