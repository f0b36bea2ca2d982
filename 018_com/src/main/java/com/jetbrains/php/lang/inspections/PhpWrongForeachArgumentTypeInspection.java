/*
 * Reports foreach statements whose iterated argument resolves to a scalar type (string, float, int
 * or boolean), which foreach cannot loop over. The on-the-fly message names the resolved type,
 * while batch runs use one fixed message.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;

public class PhpWrongForeachArgumentTypeInspection extends PhpInspection {

  private static final String ERROR_BATCH = PhpBundle.message("inspection.wrong.foreach.argument.type.problem.batch");
  /**
   * A single type set of the four scalar types, filled once in the static block and then only
   * read.
   */
  private static final PhpType UNSUPPORTED_TYPE_SET = new PhpType();

  static {
    UNSUPPORTED_TYPE_SET.add(PhpType.STRING);
    UNSUPPORTED_TYPE_SET.add(PhpType.FLOAT);
    UNSUPPORTED_TYPE_SET.add(PhpType.INT);
    UNSUPPORTED_TYPE_SET.add(PhpType.BOOLEAN);
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        final PsiElement argument = foreach.getArgument();

        // Arguments that are not typed elements carry no type to check and are skipped.
        if (argument instanceof PhpTypedElement) {
          final Project project = argument.getProject();
          // The completed type is resolved through the project before the subtype test.
          final PhpType argumentType = PhpRefactoringUtil.getCompletedType((PhpTypedElement) argument, project);

          // The argument's type must be a subtype of the scalar set, so a plain int or string
          // argument is reported.
          if (PhpType.isSubType(argumentType, UNSUPPORTED_TYPE_SET)) {
            final String errorMessage;
            // The editor message names the resolved type; the batch message is fixed and built
            // once.
            if (isOnTheFly) {
              errorMessage = PhpBundle.message("inspection.wrong.foreach.argument.type.problem", argumentType.toStringResolved());
            } else {
              errorMessage = ERROR_BATCH;
            }
            holder.registerProblem(argument, errorMessage);
          }
        }
      }
    };
  }
}
