/*
 * Offers to rewrite increments and decrements by one in prefix form, covering both `$i += 1` and
 * `$i = $i + 1`. Two conditions built in the static block decide what qualifies, one for compound
 * assignments and one for plain assignments. The plain one reuses the shared
 * replaceable-assignment condition with a right-operand test. Each match gets a fix built for that
 * assignment, and the fix's replacement text goes into an information-level message.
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
  /**
   * Matches `$i += 1` and `$i -= 1`.
   */
  private static final Condition<SelfAssignmentExpression> REPLACEABLE_OPERATOR_ASSIGNMENT_CONDITION;
  /**
   * Matches `$i = $i + 1`, `$i = 1 + $i` and `$i = $i - 1`.
   */
  private static final Condition<AssignmentExpression> REPLACEABLE_ASSIGNMENT_CONDITION;

  static {
    TokenSet replaceableOperatorTypes = TokenSet.create(PhpTokenTypes.opPLUS_ASGN, PhpTokenTypes.opMINUS_ASGN);

    REPLACEABLE_OPERATOR_ASSIGNMENT_CONDITION = new Condition<SelfAssignmentExpression>() {
      @Override
      public boolean value(SelfAssignmentExpression assignment) {
        IElementType operatorType = assignment.getOperationType();
        // Other compound operators, such as `*=`, have no prefix form and are rejected.
        if (!replaceableOperatorTypes.contains(operatorType)) {
          return false;
        }

        PhpPsiElement value = assignment.getValue();

        // The value must be the literal one. `$i += 2` and `$i += $n` are rejected.
        return isLiteralIntOne(value);
      }
    };

    TokenSet replaceableOperatorTypes2 = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opMINUS);
    // Only plus is commutative here, so `$i = 1 + $i` qualifies but `$i = 1 - $i` does not.
    TokenSet commutativeOperatorTypes = TokenSet.create(PhpTokenTypes.opPLUS);
    REPLACEABLE_ASSIGNMENT_CONDITION =
      new PhpReplaceableAssignmentCondition(replaceableOperatorTypes2, commutativeOperatorTypes, new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
          // This test applies to the operand opposite the variable. For `$i = 1 + $i`, after the
          // operand swap, that operand is the literal `1`.
          return isLiteralIntOne(element);
        }
      });
  }

  /**
   * The element must be an expression, so a non-expression element or null yields false.
   */
  private static boolean isLiteralIntOne(PsiElement element) {
    if (!(element instanceof PhpExpression)) {
      return false;
    }

    PhpExpression expression = (PhpExpression)element;

    // Both the inferred type and the exact source text must match. `1.0` is not typed int, and
    // `01` or `0x1`, though typed int, do not read "1", so none of them count.
    return expression.getType().equals(PhpType.INT) && "1".equals(expression.getText());
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression assignment) {

        if (!REPLACEABLE_OPERATOR_ASSIGNMENT_CONDITION.value(assignment)) {
          return;
        }

        // register problem
        PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix fix = new PhpReplaceOperatorAssignmentWithPrefixExpressionQuickFix(assignment);

        String replacementExpression = fix.getReplacementExpressionString();
        String message = PhpBundle.message("inspection.assignment.replaceable.with", replacementExpression);

        holder.registerProblem(assignment, message, ProblemHighlightType.INFORMATION, fix);
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignment) {
        if (!REPLACEABLE_ASSIGNMENT_CONDITION.value(assignment)) {
          return;
        }

        // register problem
        PhpReplaceAssignmentWithPrefixExpressionQuickFix fix = new PhpReplaceAssignmentWithPrefixExpressionQuickFix(assignment);

        String replacementExpression = fix.getReplacementExpressionString();
        String message = PhpBundle.message("inspection.assignment.replaceable.with", replacementExpression);

        holder.registerProblem(assignment, message, ProblemHighlightType.INFORMATION, fix);
      }
    };
  }
}
