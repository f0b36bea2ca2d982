/*
 * Base move handler for PHP elements. tryToMove wraps the single element in an array and asks the
 * subclass's canMove with no target container. If the element is accepted, it either shows an
 * error hint for a read-only file or hands off to doMove with no target and no callback. The
 * subclass's getRefactoringName supplies both the hint title and the action name, and only the PHP
 * language is accepted.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.core.CoreBundle;
import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveDelegateBase extends MoveHandlerDelegate {
  @Nls
  @NlsContexts.DialogTitle
  public abstract String getRefactoringName();

  @Override
  public boolean tryToMove(PsiElement element, final Project project, DataContext dataContext, @Nullable PsiReference reference, Editor editor) {
    final PsiFile file = element.getContainingFile();
    final PsiElement[] elements = new PsiElement[]{element};

    // The target container is always null here, so a subclass's canMove must accept that case for
    // any move to start from this entry point.
    if (canMove(elements, null, reference)) {
      if (!file.isWritable()) {
        final String message = RefactoringBundle.getCannotRefactorMessage(CoreBundle.message("editing.read.only.file.hint"));
        CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), null);
        // Returning true reports the action as handled even though nothing moved; only the error
        // hint is shown.
        return true;
      }

      doMove(project, elements, null, null);
      return true;
    }
    return false;
  }

  @Nullable
  @Override
  @Nls(capitalization = Nls.Capitalization.Title)
  public String getActionName(PsiElement @NotNull [] elements) {
    // The action label is the refactoring name followed by an ellipsis, so a name N is shown as
    // "N...".
    return getRefactoringName() + "...";
  }

  @Override
  public boolean supportsLanguage(@NotNull Language language) {
    // Identity comparison against the PHP language singleton.
    return language == PhpLanguage.INSTANCE;
  }
}
