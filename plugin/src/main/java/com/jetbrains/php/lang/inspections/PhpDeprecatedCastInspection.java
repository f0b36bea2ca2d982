/*
 * Reports deprecated PHP casts on their operator token. `(unset)` is reported from language level
 * 7.2 and the `real` spelling of the float cast from 7.4, and only when the project's configured
 * level is at least that version. For `(real)` a quick fix rewrites the cast as `(float)`. Because
 * the float cast token type is also used for other spellings, `isRealCast` decides by reading the
 * keyword text, and the fix uses the same test to find the expression it rewrites.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDeprecatedCastInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        PsiElement operation = expr.getOperation();
        if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opUNSET_CAST)) {
          // No quick fix is passed here, so `(unset)` is reported without a fix.
          checkCastExpressionDeprecation(holder, operation, PhpLanguageLevel.PHP720);
        }
        else if (isRealCast(operation)) {
          checkCastExpressionDeprecation(holder, operation, PhpLanguageLevel.PHP740, PhpReplaceWithFloatCastQuickFix.INSTANCE);
        }
      }
    };
  }

  private static void checkCastExpressionDeprecation(@NotNull ProblemsHolder holder,
                                                     @NotNull PsiElement operation,
                                                     @NotNull PhpLanguageLevel levelStartingFromCastIsDeprecated,
                                                     LocalQuickFix... fixes) {
    PhpLanguageLevel currentLanguageLevel = PhpProjectConfigurationFacade.getInstance(operation.getProject()).getLanguageLevel();
    // With the project at 7.3, `(unset)` (deprecated from 7.2) is reported while `(real)` (from
    // 7.4) is not.
    if (currentLanguageLevel.isAtLeast(levelStartingFromCastIsDeprecated)) {
      holder.registerProblem(
        operation,
        PhpBundle.message("inspection.deprecated.cast", operation.getText(), levelStartingFromCastIsDeprecated.getPresentableName()),
        ProblemHighlightType.LIKE_DEPRECATED,
        fixes
      );
    }
  }


  /**
   * Tells the base class that this inspection needs language level 7.2, the earlier of the two
   * deprecation thresholds.
   */
  @Nullable
  @Override
  protected PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP720;
  }

  @Contract("null -> false")
  private static boolean isRealCast(PsiElement operation) {
    if (!PhpPsiUtil.isOfType(operation, PhpTokenTypes.opFLOAT_CAST)) return false;

    // The range covers only the keyword inside the cast text, so `( REAL )` yields `REAL`, which
    // matches because the comparison ignores case.
    TextRange range = PhpAnnotatorVisitor.getCastKeywordRange(operation);
    if (range == null) return false;

    return range.substring(operation.getText()).equalsIgnoreCase("real");
  }

  private static class PhpReplaceWithFloatCastQuickFix implements LocalQuickFix {
    /**
     * One shared instance is used because the fix holds no state.
     */
    final static LocalQuickFix INSTANCE = new PhpReplaceWithFloatCastQuickFix();

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("php.replace.with.float.cast.quick.fix.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The reported element is the operator token, so the fix walks up to the nearest unary
      // expression that is still a `real` cast before rewriting it.
      UnaryExpression realCast = (UnaryExpression)PhpPsiUtil.getParentByCondition(descriptor.getStartElement(),
                                                                       element -> element instanceof UnaryExpression &&
                                                                                  isRealCast(((UnaryExpression)element).getOperation()));
      if (realCast == null) return;

      PhpPsiElement value = realCast.getValue();
      if (value == null) return;

      // The cast is rebuilt from text, so `(real)$x` becomes `(float)$x`, with the operand's text
      // reused unchanged.
      realCast.replace(PhpPsiElementFactory.createPhpPsiFromText(project, UnaryExpression.class, "(float)" + value.getText()));
    }
  }
}
