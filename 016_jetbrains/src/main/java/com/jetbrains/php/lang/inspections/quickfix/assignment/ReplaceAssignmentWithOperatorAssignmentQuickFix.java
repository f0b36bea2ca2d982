/*
 * Rewrites an assignment whose value is a binary expression into compound-assignment form, for
 * example `$x = $x * 2` into `$x *= 2`. getReplacementExpressionString builds the replacement as
 * text, and applyFix parses that text into a SelfAssignmentExpression and puts it in place of the
 * assignment taken from the problem descriptor. The name shown to the user is whatever the
 * constructor receives, while the family name comes from a bundle message.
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

  private final String myName;

  public ReplaceAssignmentWithOperatorAssignmentQuickFix(String name) {
    myName = name;
  }

  @NotNull
  public String getReplacementExpressionString(@NotNull AssignmentExpression assignment) {
    final StringBuilder newExpression = new StringBuilder();

    final PhpPsiElement variable = assignment.getVariable();
    assert variable != null;
    newExpression.append(variable.getText());

    // The cast requires the assigned value to be a BinaryExpression; any other value type throws
    // ClassCastException here, so the fix must only be offered for such assignments.
    final BinaryExpression expression = (BinaryExpression)assignment.getValue();
    assert expression != null;
    newExpression.append(" ").append(getOperatorText(expression)).append("= ");

    final PsiElement leftOperand = expression.getLeftOperand();
    final PsiElement rightOperand = expression.getRightOperand();
    assert leftOperand != null && rightOperand != null;
    // Keeps the operand that is not structurally equal to the variable: for `$x = $x * 2` the left
    // operand matches `$x`, so `2` is kept and the text becomes `$x *= 2`; when the left operand
    // does not match, the left operand is kept.
    final PsiElement operand = PsiEquivalenceUtil.areElementsEquivalent(variable, leftOperand) ? rightOperand : leftOperand;
    newExpression.append(operand.getText());

    return newExpression.toString();
  }

  public static String getOperatorText(@NotNull BinaryExpression expression) {
    final PsiElement operation = expression.getOperation();
    assert operation != null;
    return operation.getText();
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return getFamilyNameText();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The descriptor's element must be the whole AssignmentExpression, because that node is what
    // gets replaced.
    final AssignmentExpression assignment = (AssignmentExpression)descriptor.getPsiElement();
    final String replacementExpression = getReplacementExpressionString(assignment);
    // Builds a real PSI node by parsing the generated text; the assert fails if the text does not
    // parse as a self-assignment.
    final SelfAssignmentExpression newExpressionElement = PhpPsiElementFactory.createFromText(project, SelfAssignmentExpression.class, replacementExpression);
    assert newExpressionElement != null;
    assignment.replace(newExpressionElement);
  }

  private static String getFamilyNameText() {
    return PhpBundle.message("quickfix.replace.assignment.with.operator.assignment.family.name");
  }
}
