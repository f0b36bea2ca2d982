/*
 * Reports each echo opening tag in a PHP file and offers one fix that rewrites all such tags in
 * that file at once. The visitor and the fix both gather tags through
 * PhpShortOpenTagInspection.collectOpenTagsByCondition with the same PHP_ECHO_OPENING_TAG test, so
 * the fix works on the same kind of tags the visitor reports, whichever reported tag it was
 * started from.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpShortOpenEchoTagInspection extends PhpInspection {
  /**
   * A single fix instance with no fields is shared by every registered problem, because the fix
   * only uses the element it is invoked on to reach the containing file and then rescans that
   * file.
   */
  private static final LocalQuickFix QUICK_FIX = new PhpReplaceShortTagWithPhpEchoTagQuickFix();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile phpFile) {
        PhpShortOpenTagInspection.collectOpenTagsByCondition(phpFile,
                c -> PhpPsiUtil.isOfType(c, PhpTokenTypes.PHP_ECHO_OPENING_TAG))
                .forEach(tag -> holder.registerProblem(tag, PhpBundle.message("inspection.php.short.echo.open.tag.description"), QUICK_FIX));
      }
    };
  }

  private static class PhpReplaceShortTagWithPhpEchoTagQuickFix extends PsiUpdateModCommandQuickFix {

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("replace.all.occurrences.with.php.echo");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement startElement, @NotNull ModPsiUpdater updater) {
      // Built once and passed to the replace call for every tag handled below.
      PsiElement openingTag = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.PHP_OPENING_TAG, "<?php");

      PhpShortOpenTagInspection.collectOpenTagsByCondition(
              startElement.getContainingFile(),
              c -> PhpPsiUtil.isOfType(c, PhpTokenTypes.PHP_ECHO_OPENING_TAG)).forEach(tag -> {
        // The echo statement is looked up among the tag's following siblings; a tag with no such
        // sibling is left as it is, so the tag is never swapped without the keyword also being
        // added.
        PhpEchoStatement echoStatement = PhpPsiUtil.getNextSiblingByCondition(tag, e -> (e instanceof PhpEchoStatement));
        if (echoStatement != null) {
          // The echo keyword is placed in front of the statement's first child before the tag
          // becomes a plain opening tag, so the output that the echo tag produced is kept by an
          // explicit echo statement.
          echoStatement.addBefore(
                  PhpPsiElementFactory.createFromText(tag.getProject(), PhpTokenTypes.kwECHO, "echo"),
                  echoStatement.getFirstChild());
          tag.replace(openingTag);
        }
      });
    }
  }
}
