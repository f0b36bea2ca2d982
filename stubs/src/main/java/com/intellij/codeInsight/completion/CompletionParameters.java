// Stand-in for the IDE platform's CompletionParameters: where completion was asked for.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;

public class CompletionParameters {
  private final PsiElement myPosition;
  private final int myOffset;
  private final Editor myEditor;

  public CompletionParameters(@NotNull PsiElement position, int offset) {
    this(position, offset, null);
  }

  public CompletionParameters(@NotNull PsiElement position, int offset, Editor editor) {
    myPosition = position;
    myOffset = offset;
    myEditor = editor;
  }

  /** The editor completion was asked for in. */
  public Editor getEditor() {
    return myEditor;
  }

  /** The leaf at the caret. */
  public @NotNull PsiElement getPosition() {
    return myPosition;
  }

  public int getOffset() {
    return myOffset;
  }

  /** The file the user edits (completion here runs on that file itself, not a copy). */
  public @NotNull PsiFile getOriginalFile() {
    return myPosition.getContainingFile();
  }

  public @Nullable PsiElement getOriginalPosition() {
    return myPosition;
  }

  public @NotNull CompletionType getCompletionType() {
    return CompletionType.BASIC;
  }

  /** How many times in a row completion was asked for (0 for auto-popup). */
  public int getInvocationCount() {
    return 1;
  }

  public boolean isExtendedCompletion() {
    return false;
  }
}
