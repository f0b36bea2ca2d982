/*
 * Flags PHP assignments that add or subtract the literal integer 1 and offers to rewrite them as
 * prefix expressions. The visitor handles two shapes. Compound assignments such as $i += 1 or $i
 * -= 1 are checked by REPLACEABLE_OPERATOR_ASSIGNMENT_CONDITION. Plain assignments with a binary
 * plus or minus are checked by a PhpReplaceableAssignmentCondition built from the operator sets
 * and isLiteralIntOne. For each match the quick fix is created first, and its replacement text
 * feeds the problem message, so the message and the rewrite come from the same object.
 */
package com.jetbrains.php.lang.inspections.assignment;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.assignment.PhpReplaceAssignmentWithPrefixExpressionQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.assignment.PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpAssignmentReplaceableWithPrefixExpressionInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression assignment) {
        // Only += and -= with the literal 1 on the right pass, so $i += 2 or $i *= 1 are ignored.
        if (REPLACEABLE_OPERATOR_ASSIGNMENT_CONDITION.value(assignment)) {
          PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix fix = new PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix(assignment);
          String replacementExpression = fix.getReplacementExpressionString();
          String message = PhpBundle.message("inspection.assignment.replaceable.with", replacementExpression);
          // No highlight type is passed here, so the holder's default applies, unlike the plain
          // assignment case below.
          holder.registerProblem(assignment, message, fix);
        }
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignment) {
        if (REPLACEABLE_ASSIGNMENT_CONDITION.value(assignment)) {
          PhpReplaceAssignmentWithPrefixExpressionQuickFix fix = new PhpReplaceAssignmentWithPrefixExpressionQuickFix(assignment);
          String replacementExpression = fix.getReplacementExpressionString();
          String message = PhpBundle.message("inspection.assignment.replaceable.with", replacementExpression);
          // Severity is decided per assignment by the condition class rather than fixed for the
          // inspection.
          ProblemHighlightType highlightType = PhpReplaceableAssignmentCondition.getHighlightType(assignment);
          holder.registerProblem(assignment, message, highlightType, fix);
        }
      }
    };
  }

  /**
   * True only for a PHP expression typed exactly int whose source text is "1". So 1 matches, while
   * 01 differs in text, 1.0 differs in type, and a named constant equal to 1 differs in text, and
   * none of these match.
   */
  private static boolean isLiteralIntOne(PsiElement element) {
    if (element instanceof PhpExpression expression) {
      return expression.getType().equals(PhpType.INT) && "1".equals(expression.getText());
    }
    return false;
  }

  /**
   * Compound operators whose right side isLiteralIntOne may turn into a prefix increment or
   * decrement.
   */
  private static final TokenSet replaceableOperatorTypes = TokenSet.create(
    PhpTokenTypes.opPLUS_ASGN,
    PhpTokenTypes.opMINUS_ASGN);

  private static final Condition<SelfAssignmentExpression> REPLACEABLE_OPERATOR_ASSIGNMENT_CONDITION = assignment -> {
    IElementType operatorType = assignment.getOperationType();
    if (!replaceableOperatorTypes.contains(operatorType)) {
      return false;
    }
    PhpPsiElement value = assignment.getValue();
    return isLiteralIntOne(value);
  };

  /**
   * Binary operators checked by the plain assignment condition.
   */
  private static final TokenSet replaceableOperatorTypes2 = TokenSet.create(
    PhpTokenTypes.opPLUS,
    PhpTokenTypes.opMINUS);

  /**
   * Only plus is listed, because a + b equals b + a while a - b and b - a differ.
   */
  private static final TokenSet commutativeOperatorTypes = TokenSet.create(
    PhpTokenTypes.opPLUS);

  /**
   * Shares isLiteralIntOne with the compound case, so both shapes accept the same literal.
   */
  private static final Condition<AssignmentExpression> REPLACEABLE_ASSIGNMENT_CONDITION = new PhpReplaceableAssignmentCondition(
    replaceableOperatorTypes2, commutativeOperatorTypes, PhpAssignmentReplaceableWithPrefixExpressionInspection::isLiteralIntOne);
}
