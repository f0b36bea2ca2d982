/*
 * Rewrites an assignment whose right side is a binary expression on the same variable into the
 * compound form, for example $a = $a + 1 into $a += 1. The display name comes from the caller and
 * the family name from the message bundle. getReplacementExpressionString builds the new text from
 * the variable, the operator and the other operand, and applyFix parses that text into a
 * self-assignment expression that replaces the original assignment.
 */
package com.jetbrains.php.lang.inspections.quickfix.assignment;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.assignment.PhpReplaceableAssignmentCondition;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 *  Quick fix to replace expressions like {@code $a = $a + 1} with {@code $a += 1}
 */
public class ReplaceAssignmentWithOperatorAssignmentQuickFix implements LocalQuickFix {
  /**
   * Resolved once, when the class is loaded, and shared by every instance.
   */
  private static final String FAMILY_NAME = PhpBundle.message("quickfix.replace.assignment.with.operator.assignment.family.name");

  private final String myName;

  public ReplaceAssignmentWithOperatorAssignmentQuickFix(String name) {
    myName = name;
  }

  /**
   * Example: $a = $a * 2 builds "$a", then "*=", then the right operand "2", giving "$a*=2". If
   * the left operand is not the variable, as in $a = 2 * $a, the left operand is used instead,
   * which again gives "$a*=2".
   */
  public @NotNull String getReplacementExpressionString(@NotNull AssignmentExpression assignment) {
    StringBuilder newExpression = new StringBuilder();

    PhpPsiElement variable = assignment.getVariable();
    assert variable != null;
    newExpression.append(variable.getText());

    BinaryExpression expression = (BinaryExpression)assignment.getValue();
    assert expression != null;

    newExpression.append(getOperatorText(expression)).append("=");

    PsiElement leftOperand = expression.getLeftOperand();
    PsiElement rightOperand = expression.getRightOperand();

    String variableName = variable.getName();
    // The variable is matched by name, so only the operand that is not that variable is kept; when
    // neither operand matches, the left one is used.
    PsiElement operand = PhpReplaceableAssignmentCondition.variableWithName(leftOperand, variableName)? rightOperand: leftOperand;

    // A missing operand adds nothing, which leaves text ending in the operator such as "$a+=".
    newExpression.append(operand != null ? operand.getText() : "");

    return newExpression.toString();
  }

  public static String getOperatorText(@NotNull BinaryExpression expression) {
    PsiElement opElement = expression.getOperation();
    assert opElement != null;
    return opElement.getText();
  }

  @Override
  @Nls
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return FAMILY_NAME;
  }


  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The cast requires the descriptor's element to be the assignment itself, not a child of it.
    AssignmentExpression assignment = (AssignmentExpression)descriptor.getPsiElement();

    String replacementExpression = getReplacementExpressionString(assignment);
    SelfAssignmentExpression newExpressionElement = PhpPsiElementFactory.createFromText(project, SelfAssignmentExpression.class,
                                                                                       replacementExpression);

    assert newExpressionElement != null;

    assignment.replace(newExpressionElement);
  }
}
