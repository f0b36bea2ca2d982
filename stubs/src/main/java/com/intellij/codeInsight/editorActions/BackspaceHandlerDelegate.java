// Stand-in for the IDE platform's BackspaceHandlerDelegate: a language's hook into Backspace.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class BackspaceHandlerDelegate {
  public abstract void beforeCharDeleted(char c, @NotNull PsiFile file, @NotNull Editor editor);

  /** Returns true when the delegate handled the deletion itself. */
  public abstract boolean charDeleted(char c, @NotNull PsiFile file, @NotNull Editor editor);
}
