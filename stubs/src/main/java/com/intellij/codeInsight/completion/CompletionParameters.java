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
  private PsiFile myOriginalFile;

  public CompletionParameters(@NotNull PsiElement position, int offset) {
    this(position, offset, null);
  }

  public CompletionParameters(@NotNull PsiElement position, int offset, Editor editor) {
    myPosition = position;
    myOffset = offset;
    myEditor = editor;
  }

  /** Completion on a copy of the file the user edits: the original file is that file. */
  public CompletionParameters(@NotNull PsiElement position, int offset, Editor editor, @Nullable PsiFile originalFile) {
    this(position, offset, editor);
    myOriginalFile = originalFile;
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

  /** The file the user edits (where completion runs on a copy of it, the file the copy was made from). */
  public @NotNull PsiFile getOriginalFile() {
    return myOriginalFile != null ? myOriginalFile : myPosition.getContainingFile();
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
