// Stand-in for the IDE platform's SmartEnterProcessor: completes the statement at the caret (Complete Current Statement).
package com.intellij.codeInsight.editorActions.smartEnter;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class SmartEnterProcessor {
  public abstract boolean process(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile);

  /** Commits the editor's document so the PSI sees the text typed so far. */
  protected void commit(@NotNull Editor editor) {
    Project project = editor.getProject();
    if (project != null) com.intellij.psi.PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
  }
}
