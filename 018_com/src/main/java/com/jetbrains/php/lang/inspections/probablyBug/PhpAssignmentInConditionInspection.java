/*
 * Reports PHP conditions whose top-level expression is an assignment, such as `if ($a = 1)`, as a
 * probable bug. The visitor built here sends the condition of each if, elseif, ternary, while and
 * do-while, and each conditional expression of a for loop, into one shared check. That check
 * registers the problem on the condition element itself, with no quick fix.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAssignmentInConditionInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      public void visitPhpIf(If ifStatement) {
        checkCondition(holder, ifStatement.getCondition());
      }

      @Override
      public void visitPhpElseIf(ElseIf elseIfStatement) {
        checkCondition(holder, elseIfStatement.getCondition());
      }

      public void visitPhpTernaryExpression(TernaryExpression ternaryExpression) {
        checkCondition(holder, ternaryExpression.getCondition());
      }

      public void visitPhpDoWhile(DoWhile doWhileStatement) {
        checkCondition(holder, doWhileStatement.getCondition());
      }

      public void visitPhpWhile(While whileStatement) {
        checkCondition(holder, whileStatement.getCondition());
      }

      @Override
      public void visitPhpFor(For forStatement) {
        // A PHP for header can hold several comma-separated conditional expressions; each one
        // returned by the helper is checked on its own, so one loop can yield several problems.
        for (PhpPsiElement condition : PhpWorkaroundUtil.getConditionalForExpressions(forStatement)) {
          checkCondition(holder, condition);
        }
      }
    };

    return visitor;
  }

  /**
   * Only the condition element itself is tested, so an assignment nested deeper, as in `($a = f())
   * && $b`, has a binary expression at the top and is not reported. A null condition fails the
   * instanceof test and is skipped.
   */
  private static void checkCondition(@NotNull ProblemsHolder holder, @Nullable PsiElement condition) {
    if (condition instanceof AssignmentExpression) {
      holder.registerProblem(condition, PhpBundle.message("inspection.assignment.in.condition"));
    }
  }

}
