// Stand-in for the IDE platform's InsertionContext: where a chosen completion item is being inserted.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;

public class InsertionContext {
  private final Editor myEditor;
  private final int myStartOffset;
  private final int myTailOffset;
  private char myCompletionChar = '\n';
  private boolean myAddCompletionChar = true;

  public InsertionContext(Editor editor, int tailOffset) {
    this(editor, tailOffset, tailOffset);
  }

  /** The item's text is being inserted from startOffset to tailOffset. */
  public InsertionContext(Editor editor, int startOffset, int tailOffset) {
    myEditor = editor;
    myStartOffset = startOffset;
    myTailOffset = tailOffset;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public Editor getEditor() {
    return myEditor;
  }

  public Document getDocument() {
    return myEditor.getDocument();
  }

  public int getTailOffset() {
    return myTailOffset;
  }

  public com.intellij.openapi.project.Project getProject() {
    return myEditor.getProject();
  }

  /** The file the item goes into. */
  public com.intellij.psi.PsiFile getFile() {
    return com.intellij.psi.PsiDocumentManager.getInstance(getProject()).getPsiFile(getDocument());
  }

  /** The key that chose the item (Enter unless set otherwise). */
  public char getCompletionChar() {
    return myCompletionChar;
  }

  public void setCompletionChar(char completionChar) {
    myCompletionChar = completionChar;
  }

  public boolean shouldAddCompletionChar() {
    return myAddCompletionChar;
  }

  public void setAddCompletionChar(boolean addCompletionChar) {
    myAddCompletionChar = addCompletionChar;
  }
}
