/*
 * Quick fix that rewrites an existing PHPDoc block in place. applyFix first looks for the doc
 * comment among the problem element's ancestors. If none is found, it takes the doc comment of the
 * enclosing function. It then has a PhpFunctionDocCommentUpdater build an updated copy and swaps
 * it in for the old block.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

public class UpdatePhpDocQuickFix implements LocalQuickFix {
  public static final String NAME = "Update PHPDoc Comment";

  @NotNull
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    PhpDocComment original = PhpPsiUtil.getParentByCondition(element, false, PhpDocComment.INSTANCEOF);
    if (original == null) {
      final Function function = PhpPsiUtil.<Function>getParentByCondition(element, Function.INSTANCEOF);
      if (function != null) {
        original = function.getDocComment();
      }
    }
    if (original != null) {

      final PhpFunctionDocCommentUpdater updater = new PhpFunctionDocCommentUpdater(original.getProject(), original);
      final PhpDocComment newComment = updater.constructUpdatedComment();

      // When the updater returns null, the original comment stays exactly as it was and nothing is
      // replaced.
      if (newComment != null) {
        original.replace(newComment);
      }
    }
  }
}
