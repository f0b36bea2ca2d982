/*
 * Reports PHP assignments used directly as the condition of if, elseif, ternary, do-while, while
 * and for. Plain if conditions also get a quick fix, but multi-assignments do not. The fix moves
 * the assignment into its own statement before the if and leaves only the assigned variable as the
 * condition. It wraps both in a block when the if sits inside a control statement or an else.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.surroundWith.PhpBlockSurrounder;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAssignmentInConditionInspection extends PhpInspection {

  private static final LocalQuickFix[] FIXES = {
    PhpMoveAssignmentOutOfTheConditionQuickFix.INSTANCE
  };

  /**
   * Turns `if ($a = f()) {...}` into `$a = f(); if ($a) {...}`; it quietly does nothing when the
   * element is not an assignment, has no left-hand variable, or is not the direct condition of an
   * If.
   */
  private static class PhpMoveAssignmentOutOfTheConditionQuickFix implements LocalQuickFix {
    private static final LocalQuickFix INSTANCE = new PhpMoveAssignmentOutOfTheConditionQuickFix();

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
      return getMoveAssignmentOutOfTheConditionFixName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The start element is the condition registered in visitPhpIf.
      AssignmentExpression assignmentExpression = ObjectUtils.tryCast(descriptor.getStartElement(), AssignmentExpression.class);
      if (assignmentExpression == null) {
        return;
      }

      // The left-hand side replaces the whole assignment in the condition.
      PhpPsiElement variable = assignmentExpression.getVariable();
      if (variable == null) {
        return;
      }

      If parentIf = ObjectUtils.tryCast(assignmentExpression.getParent(), If.class);
      if (parentIf == null) {
        return;
      }

      PsiElement parent = parentIf.getParent();
      // The statement text is read from the assignment before the replace below, because
      // afterwards that node is no longer in the tree.
      PsiElement introducedAssignmentStatement = parent.addBefore(PhpPsiElementFactory.createStatement(project, assignmentExpression.getText() + ";"), parentIf);
      assignmentExpression.replace(variable);
      // When the if is an unbraced body, as in `else if ($a = f())`, the new statement and the if
      // are wrapped into one block, for example `else { $a = f(); if ($a) ... }`; without this the
      // moved assignment would land outside the body.
      if (parent instanceof ControlStatement || parent instanceof Else) {
        new PhpBlockSurrounder().surroundElements(project, new PsiElement[]{introducedAssignmentStatement, parentIf});
      }
    }
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(If ifStatement) {
        PsiElement condition = ifStatement.getCondition();
        if (condition instanceof AssignmentExpression) {
          // A multi-assignment is still reported but gets no quick fix.
          final LocalQuickFix[] fixes = condition instanceof MultiassignmentExpression ? LocalQuickFix.EMPTY_ARRAY : FIXES;
          holder.registerProblem(condition, PhpBundle.message("inspection.assignment.in.condition"), fixes);
        }
      }

      @Override
      public void visitPhpElseIf(ElseIf elseIfStatement) {
        checkCondition(holder, elseIfStatement.getCondition());
      }

      @Override
      public void visitPhpTernaryExpression(TernaryExpression ternaryExpression) {
        checkCondition(holder, ternaryExpression.getCondition());
      }

      @Override
      public void visitPhpDoWhile(DoWhile doWhileStatement) {
        checkCondition(holder, doWhileStatement.getCondition());
      }

      @Override
      public void visitPhpWhile(While whileStatement) {
        checkCondition(holder, whileStatement.getCondition());
      }

      @Override
      public void visitPhpFor(For forStatement) {
        // A for loop can hold several conditional expressions, and each one is checked on its own.
        for (PhpPsiElement condition : forStatement.getConditionalExpressions()) {
          checkCondition(holder, condition);
        }
      }
    };
  }

  /**
   * A null or non-assignment condition reports nothing; unlike visitPhpIf, no quick fix is offered
   * here.
   */
  private static void checkCondition(@NotNull final ProblemsHolder holder, @Nullable PsiElement condition) {
    if (condition instanceof AssignmentExpression) {
      holder.registerProblem(condition, PhpBundle.message("inspection.assignment.in.condition"));
    }
  }

  @Nls
  public static String getMoveAssignmentOutOfTheConditionFixName() {
    return PhpBundle.message("inspection.assignment.in.condition.move.assignment.out.of.condition.fix.name");
  }
}
