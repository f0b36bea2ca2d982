// Stand-in for the IDE platform's CompletionInitializationContext: where completion starts, before the items are
// gathered; a contributor may move the end of the text that an item replaces.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public class CompletionInitializationContext {
  private final Editor myEditor;
  private final PsiFile myFile;
  private final int mySelectionEndOffset;
  private int myReplacementOffset;

  public CompletionInitializationContext(Editor editor, PsiFile file, int selectionEndOffset) {
    myEditor = editor;
    myFile = file;
    mySelectionEndOffset = selectionEndOffset;
    myReplacementOffset = selectionEndOffset;
  }

  public Editor getEditor() {
    return myEditor;
  }

  public PsiFile getFile() {
    return myFile;
  }

  public int getSelectionEndOffset() {
    return mySelectionEndOffset;
  }

  public int getReplacementOffset() {
    return myReplacementOffset;
  }

  public void setReplacementOffset(int offset) {
    myReplacementOffset = offset;
  }
}
