package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Match expressions and switches over an enum that leave some of its cases out.
 */
public final class PhpUncoveredEnumCasesInspection {
  private PhpUncoveredEnumCasesInspection() {
  }

  /**
   * Adds arms for the enum cases a match leaves out.
   */
  public static final class PhpAddMissingEnumCasesQuickFix {
    private PhpAddMissingEnumCasesQuickFix() {
    }

    /**
     * Adds the arm as the last one of the match, just before its closing brace. The arm before it
     * gets a comma if it has none, and the new arm is followed by one. Returns the added arm, or
     * null when the match has no closing brace.
     */
    public static @Nullable PsiElement appendMatchArm(@NotNull Project project, @NotNull PhpMatchExpression expression, @NotNull PhpMatchArm matchArm) {
      PsiElement rBrace = PhpPsiUtil.getChildOfType(expression, PhpTokenTypes.chRBRACE);
      if (rBrace == null) return null;
      PhpMatchArm lastArm = ContainerUtil.getLastItem(expression.getMatchArms());
      if (lastArm != null && !PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(lastArm, true), PhpTokenTypes.opCOMMA)) {
        expression.addAfter(createComma(project), lastArm);
      }
      PsiElement added = expression.addBefore(matchArm, rBrace);
      expression.addAfter(createComma(project), added);
      return added;
    }

    private static PsiElement createComma(@NotNull Project project) {
      return PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opCOMMA, "f(1, 2);");
    }
  }
}
