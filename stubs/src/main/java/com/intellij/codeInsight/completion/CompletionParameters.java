// Stand-in for the IDE platform's CompletionParameters: where completion was asked for.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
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

  /** How many times completion was asked for in a row; once here. */
  public int getInvocationCount() {
    return 1;
  }

  public @NotNull CompletionType getCompletionType() {
    return CompletionType.BASIC;
  }

  /** Whether completion was asked for again to show more items. */
  public boolean isExtendedCompletion() {
    return getInvocationCount() > 1;
  }

  /** The file completion was asked for in. */
  public @NotNull com.intellij.psi.PsiFile getOriginalFile() {
    return myPosition.getContainingFile();
  }
}
