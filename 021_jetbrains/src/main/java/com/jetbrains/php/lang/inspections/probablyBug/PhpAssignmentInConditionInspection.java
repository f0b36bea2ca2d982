/*
 * Reports PHP conditions whose expression is itself an assignment, in if, elseif, ternary,
 * do-while, while and for constructs. Each visitor method passes its construct's condition to one
 * static check, which registers a problem on the shared holder. Only a condition that is an
 * assignment at its top level is reported, so an assignment wrapped in another expression, such as
 * a comparison, is not.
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

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAssignmentInConditionInspection extends PhpInspection {
  public static final String DISPLAY_NAME = "Assignment in condition";

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_PROBABLY_BUG;
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  public boolean isEnabledByDefault() {
    // The inspection stays off until a user enables it.
    return false;
  }

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor elementVisitor = new PhpElementVisitor() {
      public void visitPhpIf(@NotNull If ifStatement) {
        checkCondition(holder, ifStatement.getCondition());
      }

      public void visitPhpElseIf(ElseIf elseIfStatement) {
        checkCondition(holder, elseIfStatement.getCondition());
      }

      @Override
      public void visitPhpTernaryExpression(TernaryExpression ternaryExpression) {
        checkCondition(holder, ternaryExpression.getCondition());
      }

      public void visitPhpDoWhile(@NotNull DoWhile doWhileStatement) {
        checkCondition(holder, doWhileStatement.getCondition());
      }

      public void visitPhpWhile(@NotNull While whileStatement) {
        checkCondition(holder, whileStatement.getCondition());
      }

      public void visitPhpFor(@NotNull For forStatement) {
        // A for header can yield several conditional expressions, and each one is checked
        // separately, so each assignment among them gets its own problem.
        for (PhpPsiElement condition : PhpWorkaroundUtil.getConditionalForExpressions(forStatement)) {
          checkCondition(holder, condition);
        }
      }
    };
    return elementVisitor;
  }

  /**
   * A null condition fails the instanceof test and reports nothing, so constructs with no
   * condition are ignored without a separate null check.
   */
  private static void checkCondition(@NotNull ProblemsHolder holder, @Nullable PsiElement condition) {
    if(condition instanceof AssignmentExpression) {
      holder.registerProblem(condition, PhpBundle.message("inspection.assignment.in.condition"));
    }
  }
}
