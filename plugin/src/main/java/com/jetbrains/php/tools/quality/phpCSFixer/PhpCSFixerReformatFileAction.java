package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Quick fix of the PHP CS Fixer inspection: lets the tool fix the whole file.
 */
public class PhpCSFixerReformatFileAction implements IntentionAction {
  @Override
  public @NotNull String getText() {
    return "PHP CS Fixer: fix the whole file";
  }

  @Override
  public @NotNull String getFamilyName() {
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return file != null && file.getVirtualFile() != null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
    new PhpCSFixerReformatFile().invoke(project, file);
  }

  /** The tool runs as an outside process and the file is saved first, so no write action is held. */
  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
