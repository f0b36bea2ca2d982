/*
 * Decides whether a plain assignment such as `$a = $a op $b` can be rewritten in a shorter form.
 * It requires the value to be a binary expression whose operator is in a configured set and whose
 * operand is the assigned variable. For commutative operators, the variable may appear on either
 * side. An optional test applies to the other operand. Compound assignments are always rejected.
 */
package com.jetbrains.php.lang.inspections.assignment;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

/**
 * Shared by the inspections in this package, which pass in different operator sets and
 * right-operand tests.
 */
public class PhpReplaceableAssignmentCondition implements Condition<AssignmentExpression> {
  private final TokenSet myReplaceableOperatorTypes;
  private final TokenSet myCommutativeOperatorTypes;
  private final Condition<PsiElement> myRightOperandCondition;

  public PhpReplaceableAssignmentCondition(TokenSet replaceableOperatorTypes, TokenSet commutativeOperatorTypes) {
    // With no operand test given, any other operand is accepted.
    this(replaceableOperatorTypes, commutativeOperatorTypes, Conditions.<PsiElement>alwaysTrue());
  }

  public PhpReplaceableAssignmentCondition(TokenSet replaceableOperatorTypes,
                                           TokenSet commutativeOperatorTypes,
                                           Condition<PsiElement> rightOperandCondition) {
    myReplaceableOperatorTypes = replaceableOperatorTypes;
    myCommutativeOperatorTypes = commutativeOperatorTypes;
    myRightOperandCondition = rightOperandCondition;
  }

  @Override
  public boolean value(AssignmentExpression assignment) {
    // Compound assignments such as `$a += 1` already have an operator form, so they never qualify.
    if (assignment instanceof SelfAssignmentExpression) { // do not handle here
      return false;
    }

    PhpPsiElement value = assignment.getValue();

    if (!(value instanceof BinaryExpression)) {
      return false;
    }

    BinaryExpression expression = (BinaryExpression)value;
    IElementType operatorType = expression.getOperationType();

    if (!myReplaceableOperatorTypes.contains(operatorType)) {
      return false;
    }

    PhpPsiElement variable = assignment.getVariable();

    // If the target is missing or has no name, no operand can be matched against it, so the
    // assignment is rejected.
    if (variable == null) {
      return false;
    }
    String variableName = variable.getName();

    if (variableName == null) {
      return false;
    }

    PsiElement leftOperand = expression.getLeftOperand();
    PsiElement rightOperand = expression.getRightOperand();

    // For `$a = $b + $a` with plus commutative, the first check fails because `$b` is not `$a`.
    // The second check, with the operands swapped, succeeds.
    if (myCommutativeOperatorTypes.contains(operatorType)) {
      return appropriateOperands(variableName, leftOperand, rightOperand) ||
             appropriateOperands(variableName, rightOperand, leftOperand);
    }
    else {
      return appropriateOperands(variableName, leftOperand, rightOperand);
    }
  }

  private boolean appropriateOperands(String variableName, PsiElement leftOperand, PsiElement rightOperand) {
    // The first argument must be the assigned variable. The second must then pass the configured
    // operand test.
    return variableWithName(leftOperand, variableName) && myRightOperandCondition.value(rightOperand);
  }

  /**
   * Anything other than a Variable element, including null, yields false.
   */
  public static boolean variableWithName(PsiElement element, String variableName) {
    if (!(element instanceof Variable)) {
      return false;
    }

    Variable variable = (Variable)element;

    // The variable's case-sensitive name is compared through the language's variable-name equality
    // rule.
    return PhpLangUtil.equalsVariableNames(variableName, variable.getNameCS());
  }
}
