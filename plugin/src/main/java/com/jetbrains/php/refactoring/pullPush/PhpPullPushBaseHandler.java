package com.jetbrains.php.refactoring.pullPush;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common start of the pull-up and push-down refactorings: from the caret, the nearest class, field
 * or method is taken; each refactoring names itself, its help and its caret message.
 */
public abstract class PhpPullPushBaseHandler implements RefactoringActionHandler {
  /**
   * The editor the refactoring was started from, for the error hints; null when started on elements.
   */
  protected Editor myEditor;

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, @Nullable DataContext dataContext) {
    myEditor = editor;
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    // Walks up from the caret to the nearest class, field or method, stopping at the file.
    while (element != null && !(element instanceof PsiFile)) {
      if (element instanceof PhpClass || element instanceof Field || element instanceof Method) {
        invoke(project, new PsiElement[]{element}, dataContext);
        return;
      }
      // A modifier list is not the member itself; continue from the element that follows it.
      element = element instanceof PhpModifierList ? ((PhpModifierList)element).getNextPsiSibling() : element.getParent();
    }
    String message = RefactoringBundle.getCannotRefactorMessage(getErrorMessageForCaretPosition());
    CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), getHelpId());
  }

  /**
   * The class a refactoring on the element works on: the class itself or the one holding the
   * member; null for anything else.
   */
  protected static @Nullable PhpClass extractClass(PsiElement element) {
    if (element instanceof PhpClass) return (PhpClass)element;
    if (element instanceof Method) return ((Method)element).getContainingClass();
    if (element instanceof Field) return ((Field)element).getContainingClass();
    return null;
  }

  protected abstract String getHelpId();

  protected abstract String getRefactoringName();

  protected abstract String getErrorMessageForCaretPosition();
}
