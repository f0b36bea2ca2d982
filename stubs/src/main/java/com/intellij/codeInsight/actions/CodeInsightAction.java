// Stand-in for the IDE platform's CodeInsightAction: an editor action that hands the open file to its handler.
package com.intellij.codeInsight.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class CodeInsightAction extends AnAction {
  protected abstract CodeInsightActionHandler getHandler();

  protected boolean isValidForFile(Project project, Editor editor, PsiFile file) {
    return true;
  }

  /** Runs the handler on the event's editor and file, when both are there and the file suits: as the IDE, in a command (what it
   * inserts is reformatted at its end), in a write action where the handler starts in one. */
  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    if (project == null || editor == null || file == null || !isValidForFile(project, editor, file)) return;
    CodeInsightActionHandler handler = getHandler();
    com.intellij.openapi.command.CommandProcessor.getInstance().executeCommand(project, () -> {
      if (handler.startInWriteAction()) com.intellij.openapi.application.ApplicationManager.getApplication().runWriteAction(() -> handler.invoke(project, editor, file));
      else handler.invoke(project, editor, file);
    }, null, null);
  }

  @Override
  public void update(AnActionEvent e) {
    Project project = e.getProject();
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    e.getPresentation().setEnabled(project != null && editor != null && file != null && isValidForFile(project, editor, file));
  }
}
