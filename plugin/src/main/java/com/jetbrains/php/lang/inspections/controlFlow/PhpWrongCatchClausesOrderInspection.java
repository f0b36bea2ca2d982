/*
 * Reports catch clauses that can never run because an earlier clause of the same try already
 * catches the same class or one related to it by PhpClassHierarchyUtils.isSuperClass. The visitor
 * resolves each clause's exception type to a PhpClass, compares every earlier clause with every
 * later one, and marks the later clause's type reference. In on-the-fly mode each problem carries
 * fixes that move the later clause ahead of the earlier one or delete it. In batch mode a generic
 * message with no fixes is used.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpWrongCatchClausesOrderInspection extends PhpInspection {

  private static class MoveCatchClauseQuickFix implements LocalQuickFix {

    /**
     * Clause 1 is the earlier clause and clause 2 the later one. The names are the class names as
     * written in each catch and are used only in the fix title.
     */
    private final Catch myCatchClause1;
    private final Catch myCatchClause2;
    private final String myCatchClause1Name;
    private final String myCatchClause2Name;

    private MoveCatchClauseQuickFix(@NotNull final Catch catchClause1, @NotNull final String catchClause1Name, @NotNull final Catch catchClause2, @NotNull final String catchClause2Name) {
      myCatchClause1Name = catchClause1Name;
      myCatchClause1 = catchClause1;
      myCatchClause2 = catchClause2;
      myCatchClause2Name = catchClause2Name;
    }

    @NotNull
    @Override
    public String getName() {
      return PhpBundle.message("inspection.wrong.exception.order.fix.move.display.name", myCatchClause2Name, myCatchClause1Name);
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      // Clause 2 is added before it is deleted, so it is still in the tree when passed to
      // addBefore. For catches A, B, C with C flagged against A, the order becomes C, A, B.
      myCatchClause1.getParent().addBefore(myCatchClause2, myCatchClause1);
      myCatchClause2.delete();
    }
  }

  private static class DeleteCatchClauseQuickFix implements LocalQuickFix {

    private final Catch myCatchClause;
    private final String myCatchClauseName;

    private DeleteCatchClauseQuickFix(@NotNull final Catch catchClause, @NotNull final String catchClauseName) {
      myCatchClauseName = catchClauseName;
      myCatchClause = catchClause;
    }

    @NotNull
    @Override
    public String getName() {
      return PhpBundle.message("inspection.wrong.exception.order.fix.delete.display.name", myCatchClauseName);
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      myCatchClause.delete();
    }
  }

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_CONTROL_FLOW;
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return "Wrong catch clauses order";
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTry(final Try tryStatement) {
        Catch[] catchClauses = tryStatement.getCatchClauses();
        if (catchClauses.length < 2) return; // one clause or less, nothing to mess up
        // gather as much classes as we can find
        final ClassReference[] catchExceptionType = new ClassReference[catchClauses.length];
        for (int i = 0; i<catchClauses.length; i+= 1) {
          catchExceptionType[i] = catchClauses[i].getExceptionType();
        }
        // A catch whose type is missing, or resolves to anything other than a PhpClass, keeps a
        // null entry and is skipped in every comparison below.
        PhpClass[] classes = new PhpClass[catchClauses.length];
        for (int i = 0; i < classes.length; i+=1) {
          if (catchExceptionType[i] != null) {
            PsiElement cls = catchExceptionType[i].resolve();
            if (cls instanceof PhpClass) classes[i] = (PhpClass)cls;
          }
        }
        // Every pair with i < j is checked, with i the earlier clause, so a clause is reported
        // once for each earlier clause that shadows it. For three catches of the same class, the
        // second is reported once and the third twice.
        for (int i = 0; i < classes.length; i+=1) {
          if (classes[i] != null) {
            for (int j = i+1; j < classes.length; j+=1) {
              if (classes[j] != null) {
                // Identical resolved classes make the later clause a duplicate, and only a delete
                // fix is offered for it.
                if (classes[i] == classes[j]) {
                  final String class2Name = catchExceptionType[j].getName();
                  if (isOnTheFly) {
                    holder.registerProblem(
                      catchExceptionType[j],
                      PhpBundle.message("inspection.wrong.exception.order.problem.same", class2Name),
                      new DeleteCatchClauseQuickFix(catchClauses[j], class2Name)
                    );
                  }
                  else {
                    holder.registerProblem(
                      catchExceptionType[j],
                      PhpBundle.message("inspection.wrong.exception.order.problem.batch"),
                      LocalQuickFix.EMPTY_ARRAY
                    );
                  }
                }
                else if (PhpClassHierarchyUtils.isSuperClass(classes[i], classes[j], false)) {
                  // This branch runs when isSuperClass holds for the earlier and the later class.
                  // For example, catch (Exception) followed by catch (RuntimeException) would flag
                  // the RuntimeException reference. The fixes offer to move that clause above the
                  // Exception clause or to delete it.
                  final String class1Name = catchExceptionType[i].getName();
                  final String class2Name = catchExceptionType[j].getName();
                  if (isOnTheFly) {
                    holder.registerProblem(
                      catchExceptionType[j],
                      PhpBundle.message("inspection.wrong.exception.order.problem.super", class1Name, class2Name),
                      new MoveCatchClauseQuickFix(catchClauses[i], class1Name, catchClauses[j], class2Name),
                      new DeleteCatchClauseQuickFix(catchClauses[j], class2Name)
                    );
                  }
                  else {
                    holder.registerProblem(
                      catchExceptionType[j],
                      PhpBundle.message("inspection.wrong.exception.order.problem.batch"),
                      LocalQuickFix.EMPTY_ARRAY
                    );
                  }
                }
              }
            }
          }
        }
      }
    };
  }
}
