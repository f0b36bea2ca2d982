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

  /** The element at the caret in the file as typed (here: the position itself). */
  public PsiElement getOriginalPosition() {
    return getPosition();
  }
}
