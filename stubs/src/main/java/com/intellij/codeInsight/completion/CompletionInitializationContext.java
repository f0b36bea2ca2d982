// Stand-in for the IDE platform's CompletionInitializationContext: set up before completion runs (the text put at the caret while it does).
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class CompletionInitializationContext {
  public static final String DUMMY_IDENTIFIER = "IntellijIdeaRulezzz ";
  public static final String DUMMY_IDENTIFIER_TRIMMED = "IntellijIdeaRulezzz";

  private final Editor myEditor;
  private final PsiFile myFile;
  private final int myStartOffset;
  private String myDummyIdentifier = DUMMY_IDENTIFIER;
  private int myReplacementOffset = -1;

  public CompletionInitializationContext(@NotNull Editor editor, @NotNull PsiFile file, int startOffset) {
    myEditor = editor;
    myFile = file;
    myStartOffset = startOffset;
  }

  public @NotNull Editor getEditor() {
    return myEditor;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public @NotNull String getDummyIdentifier() {
    return myDummyIdentifier;
  }

  public void setDummyIdentifier(@NotNull String dummyIdentifier) {
    myDummyIdentifier = dummyIdentifier;
  }

  /** Where the selection (the caret, when nothing is selected) ends. */
  public int getSelectionEndOffset() {
    return myStartOffset;
  }

  /** Where the text an item replaces ends; the selection end unless a contributor moved it. */
  public int getReplacementOffset() {
    return myReplacementOffset < 0 ? getSelectionEndOffset() : myReplacementOffset;
  }

  public void setReplacementOffset(int offset) {
    myReplacementOffset = offset;
  }
}
