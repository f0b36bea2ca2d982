/*
 * Rebuilds the PHPDoc comment of a function or method with PhpFunctionDocCommentUpdater, replaces
 * the old comment, and then turns fully qualified names in the new comment into imports.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;

import org.jetbrains.annotations.NotNull;

public class UpdatePhpDocQuickFix implements LocalQuickFix {

  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("list.item.update.phpdoc.comment");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    PhpDocComment original = PhpPsiUtil.getParentOfClass(element, false, PhpDocComment.class);
    // If no PHPDoc encloses the element, the enclosing function's comment is used; if that is
    // missing too, nothing changes.
    if (original == null) {
      Function function = PhpPsiUtil.getParentOfClass(element, Function.class);
      original = function != null ? function.getDocComment() : null;
    }

    if (original != null) {
      Method method = ObjectUtils.tryCast(original.getOwner(), Method.class);
      // The flag is false only for abstract methods.
      PhpDocComment newComment = new PhpFunctionDocCommentUpdater(original.getProject(), original, method == null || !method.isAbstract()).constructUpdatedComment();
      if (newComment == null) {
        return;
      }
      // replace returns the element actually inserted, so imports are rewritten on it.
      final PsiElement replacedDocComment = original.replace(newComment);
      PhpDocUtil.replaceFqnsWithImports(replacedDocComment);
    }
  }
}
