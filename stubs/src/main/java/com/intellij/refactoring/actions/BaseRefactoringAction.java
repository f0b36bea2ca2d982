// Stand-in for the IDE platform's BaseRefactoringAction: an action that runs a refactoring handler on the selected element.
package com.intellij.refactoring.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseRefactoringAction extends AnAction {
  protected abstract boolean isAvailableInEditorOnly();

  protected abstract boolean isEnabledOnElements(PsiElement @NotNull [] elements);

  protected abstract @Nullable RefactoringActionHandler getHandler(@NotNull DataContext dataContext);

  /** As the IDE: in an editor, the handler works from the caret in the file; elsewhere, on the selected element. */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    PsiElement element = e.getData(CommonDataKeys.PSI_ELEMENT);
    RefactoringActionHandler handler = getHandler(e.getDataContext());
    com.intellij.openapi.editor.Editor editor = e.getData(CommonDataKeys.EDITOR);
    com.intellij.psi.PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    if (project != null && handler != null && editor != null && file != null) {
      handler.invoke(project, editor, file, e.getDataContext());
      return;
    }
    if (project == null || element == null || handler == null) return;
    PsiElement[] elements = {element};
    if (isEnabledOnElements(elements)) handler.invoke(project, elements, e.getDataContext());
  }
}
