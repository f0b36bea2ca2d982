// Stand-in for the IDE platform's LocalQuickFixAndIntentionActionOnPsiElement: a fix on given elements that is also an intention.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocalQuickFixAndIntentionActionOnPsiElement extends LocalQuickFixOnPsiElement implements IntentionAction {
  protected LocalQuickFixAndIntentionActionOnPsiElement(@Nullable PsiElement element) {
    super(element);
  }

  protected LocalQuickFixAndIntentionActionOnPsiElement(@Nullable PsiElement startElement, @Nullable PsiElement endElement) {
    super(startElement, endElement);
  }

  public abstract void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                              @NotNull PsiElement startElement, @NotNull PsiElement endElement);

  /** As a quick fix: with the text editor open on the file (the host opens one while a quick fix runs), if any. */
  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    Object open = file.getVirtualFile() == null ? null : com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).getSelectedEditor(file.getVirtualFile());
    invoke(project, file, open instanceof com.intellij.openapi.fileEditor.TextEditor text ? text.getEditor() : null, startElement, endElement);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
    PsiElement start = getStartElement();
    PsiElement end = getEndElement();
    if (start != null && end != null && file != null) invoke(project, file, editor, start, end);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    PsiElement start = getStartElement();
    PsiElement end = getEndElement();
    return start != null && end != null && file != null && isAvailable(project, file, editor, start, end);
  }

  /** Whether the fix can run on the elements; the check without an editor by default. */
  public boolean isAvailable(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                             @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    return isAvailable(project, file, startElement, endElement);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }
}
