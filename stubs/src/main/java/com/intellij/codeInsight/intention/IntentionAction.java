// Stand-in for the IDE platform's IntentionAction: an action offered at the caret (intentions and quick fixes).
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

public interface IntentionAction extends FileModifier {
  IntentionAction[] EMPTY_ARRAY = new IntentionAction[0];

  @NotNull String getText();

  @NotNull String getFamilyName();

  boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file);

  void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException;

  default boolean startInWriteAction() {
    return true;
  }

  /** What the preview of this action shows; by default nothing. */
  default com.intellij.codeInsight.intention.preview.IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor,
                                                                                          @NotNull PsiFile file) {
    return com.intellij.codeInsight.intention.preview.IntentionPreviewInfo.EMPTY;
  }
}
