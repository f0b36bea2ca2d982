package com.jetbrains.php.composer.json;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creating a new config file (composer.json and the like) in the directory the user acts on.
 */
public final class ComposerJsonNewFileAction {
  private ComposerJsonNewFileAction() {
  }

  /**
   * The directory the event points at: the selected directory itself, or the directory of the
   * selected or current file; null when there is none.
   */
  public static @Nullable PsiDirectory getPsiDirectory(@NotNull AnActionEvent e) {
    PsiElement element = e.getData(CommonDataKeys.PSI_ELEMENT);
    if (element instanceof PsiDirectory directory) return directory;
    PsiFile file = element instanceof PsiFile psiFile ? psiFile : e.getData(CommonDataKeys.PSI_FILE);
    return file != null ? file.getContainingDirectory() : null;
  }
}
