/*
 * Warns when a foreach iterates over a value whose completed type falls within the scalar types
 * string, float, int and boolean. The visitor handles only arguments that are typed elements,
 * completes their type through PhpRefactoringUtil, and tests it against a type set built once in
 * the static block. On-the-fly runs put the resolved type into the message, while batch runs reuse
 * one precomputed text.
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
   * Filled once in the static initializer and only read afterwards; an argument typed string|int
   * is reported, while one that may also be an array is not.
   */
  private static final PhpType UNSUPPORTED_TYPE_SET = new PhpType();

  static {
    UNSUPPORTED_TYPE_SET.add(PhpType.STRING);
    UNSUPPORTED_TYPE_SET.add(PhpType.FLOAT);
    UNSUPPORTED_TYPE_SET.add(PhpType.INT);
    UNSUPPORTED_TYPE_SET.add(PhpType.BOOLEAN);
  }


  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      public void visitPhpForeach(ForeachStatement foreach) {
        PsiElement argument = foreach.getArgument();

        // Arguments that are not typed elements carry no type to check and are skipped silently.
        if (argument instanceof PhpTypedElement) {
          Project project = argument.getProject();
          PhpType argumentType = PhpRefactoringUtil.getCompletedType((PhpTypedElement)argument, project);

          if (PhpType.isSubType(argumentType, UNSUPPORTED_TYPE_SET)) {
            String errorMessage;

            // The on-the-fly text embeds the resolved type name, for example int; batch runs share
            // the single ERROR_BATCH string.
            if (isOnTheFly) {
              errorMessage = PhpBundle.message("inspection.wrong.foreach.argument.type.problem", argumentType.toStringResolved());
            }
            else {
              errorMessage = ERROR_BATCH;
            }

            holder.registerProblem(argument, errorMessage);
          }
        }
      }
    };
  }
}
