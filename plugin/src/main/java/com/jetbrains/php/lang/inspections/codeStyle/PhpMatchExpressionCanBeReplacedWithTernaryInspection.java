/*
 * Reports a PHP 8 `match` expression that has one non-default arm with one condition, plus a
 * default arm. It offers a quick fix that rewrites it as
 * `argument===condition?armBody:defaultBody`. The visitor only decides whether the match
 * qualifies. At apply time the fix reads the same pieces again from the tree and returns without
 * changes if any of them is now missing.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMatchExpressionCanBeReplacedWithTernaryInspection extends PhpInspection {
  /**
   * A single shared, stateless fix instance; it holds no element and finds its match expression
   * through the problem descriptor.
   */
  private static final LocalQuickFix REPLACE_WITH_TERNARY = new PhpReplaceMatchWithTernary();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        // getOnlyItem yields null unless getMatchArms returns exactly one arm, so matches with
        // several arms are never reported.
        PhpMatchArm matchArm = ContainerUtil.getOnlyItem(matchExpression.getMatchArms());

        // The fix emits exactly one `===` comparison, so an arm with several conditions such as
        // `1, 2 => 'a'` is skipped.
        if (matchArm != null && matchArm.getConditions().size() == 1) {
          // Without a default arm there would be nothing to put in the ternary's false branch.
          if (matchExpression.getDefaultMatchArm() != null) {
            // Only the first child token is highlighted, not the whole match body.
            holder.registerProblem(matchExpression.getFirstChild(),
                                   PhpBundle.message("inspection.message.match.can.be.replaced.with.ternary"),
                                   REPLACE_WITH_TERNARY);
          }
        }
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // `match` is PHP 8 syntax, so the inspection is off for lower language levels.
    return PhpLanguageLevel.PHP800;
  }

  private static class PhpReplaceMatchWithTernary implements LocalQuickFix {
    @IntentionFamilyName
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.match.with.ternary");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The descriptor's start element is the highlighted child token, so the enclosing match
      // expression is found by walking up the parents.
      PhpMatchExpression matchExpression =
        (PhpMatchExpression) PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), PhpMatchExpression.class::isInstance);
      if (matchExpression == null) return;

      PhpExpression argument = matchExpression.getArgument();
      if (argument == null) return;

      PhpDefaultMatchArm defaultMatchArm = matchExpression.getDefaultMatchArm();
      if (defaultMatchArm == null) return;

      PhpMatchArm matchArm = ContainerUtil.getOnlyItem(matchExpression.getMatchArms());
      if (matchArm == null) return;

      PhpExpression trueVariant = matchArm.getBodyExpression();
      PhpExpression falseVariant = defaultMatchArm.getBodyExpression();

      if (trueVariant == null || falseVariant == null) return;

      // Null when the arm no longer has exactly one condition, since the code may have been edited
      // after the problem was reported.
      PhpExpression condition = ContainerUtil.getOnlyItem(matchArm.getConditions());

      if (condition == null) return;

      matchExpression.replace(composeTernaryExpression(project, argument, condition, trueVariant, falseVariant));
    }

    private static @NotNull TernaryExpression composeTernaryExpression(@NotNull Project project,
                                                                      @NotNull PsiElement argument,
                                                                      @NotNull PsiElement condition,
                                                                      @NotNull PsiElement trueVariant,
                                                                      @NotNull PsiElement falseVariant) {
      // `===` is used because `match` compares strictly, e.g. `match($x) { 1 => 'a', default =>
      // 'b' }` becomes `$x===1?'a':'b'`. Operand texts are pasted verbatim, with no spaces or
      // parentheses added.
      String text = argument.getText() + "===" +
                    condition.getText() + "?" +
                    trueVariant.getText() + ":" +
                    falseVariant.getText();
      TernaryExpression ternaryExpression = PhpPsiElementFactory.createFromText(project, TernaryExpression.class, text);

      // createFromText may return null in general; here the composed text is assumed to always
      // parse as a ternary.
      assert ternaryExpression != null;
      return ternaryExpression;
    }
  }
}
