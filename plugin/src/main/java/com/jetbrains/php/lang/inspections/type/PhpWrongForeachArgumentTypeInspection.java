/*
 * Flags foreach statements whose iterated value is typed as string, float, int or bool, which
 * foreach cannot iterate. The visitor resolves the argument's type globally and compares it with a
 * fixed set built once in the static block.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpWrongForeachArgumentTypeInspection extends PhpInspection {
  /**
   * Built once because the batch message inserts no type.
   */
  private static final String ERROR_BATCH = PhpBundle.message("inspection.wrong.foreach.argument.type.problem.batch");
  /**
   * Holds string, float, int and bool; it is filled by the static block below and only read
   * afterwards.
   */
  private static final PhpType UNSUPPORTED_TYPE_SET = new PhpType();

  static {
    UNSUPPORTED_TYPE_SET.add(PhpType.STRING);
    UNSUPPORTED_TYPE_SET.add(PhpType.FLOAT);
    UNSUPPORTED_TYPE_SET.add(PhpType.INT);
    UNSUPPORTED_TYPE_SET.add(PhpType.BOOLEAN);
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(final ForeachStatement foreach) {
        PsiElement argument = foreach.getArgument();
        // An argument that is not a typed element has no type to check and is skipped.
        if (!(argument instanceof PhpTypedElement)) {
          return;
        }

        final Project project = argument.getProject();

        final PhpType argumentType = ((PhpTypedElement)argument).getType().global(project);
        // Reported only when isSubType places the argument's global type within the unsupported
        // set.
        if (PhpType.isSubType(argumentType, UNSUPPORTED_TYPE_SET)) {
          String errorMessage;

          // The on-the-fly message names the resolved type; batch runs reuse the fixed message.
          if (isOnTheFly) {
            errorMessage = PhpBundle.message("inspection.wrong.foreach.argument.type.problem", argumentType.toStringResolved());
          }
          else {
            errorMessage = ERROR_BATCH;
          }

          holder.registerProblem(argument, errorMessage);
        }
      }
    };
    return visitor;
  }
}
