/*
 * Marks match-arm conditions whose type can never equal the match argument, for PHP 8.0 and later.
 * The argument type is resolved once, and checking stops when that type is empty, intersects mixed
 * or has unknown parts. Each condition of every arm is then tested with the strict type-checking
 * compatibility rule. Failing conditions are shown like unused code, with a fix that deletes the
 * condition.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnusedMatchConditionInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        PhpExpression argument = matchExpression.getArgument();
        if (argument == null) {
          return;
        }
        Project project = matchExpression.getProject();
        PhpType argumentType = argument.getType().global(project);
        if (argumentType.isEmpty() || PhpType.intersects(argumentType, PhpType.MIXED) || argumentType.hasUnknown()) {
          return;
        }
        for (PhpMatchArm arm : matchExpression.getMatchArms()) {
          for (PhpExpression condition : arm.getConditions()) {
            // match compares with strict identity, so a condition whose type is incompatible with
            // the argument's type can never be selected.
            if (!PhpStrictTypeCheckingInspection.isTypeCompatible(argumentType, condition.getType().global(project))) {
              holder.registerProblem(condition,
                                     PhpBundle.message("inspection.message.condition.is.never.matched"),
                                     ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                                     PhpDuplicateMatchConditionInspection.getDeleteElementFix(condition,
                                                                                              PhpBundle.message("quickfix.remove.unused.condition")));
            }
          }
        }
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
