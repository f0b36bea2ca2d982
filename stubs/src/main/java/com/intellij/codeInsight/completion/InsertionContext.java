// Stand-in for the IDE platform's InsertionContext: where a chosen completion item is being inserted.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

public class InsertionContext {
  private final Editor myEditor;
  private final int myStartOffset;
  private final int myTailOffset;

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

  private PsiFile myFile;
  private char myCompletionChar = '\n';
  private boolean myAddCompletionChar;

  /** The file the item goes into, given by the host. */
  public InsertionContext(Editor editor, PsiFile file, int startOffset, int tailOffset, char completionChar) {
    this(editor, startOffset, tailOffset);
    myFile = file;
    myCompletionChar = completionChar;
  }

  public int getSelectionEndOffset() {
    return myTailOffset;
  }

  /** The file the item goes into: the one given, else the document's file. */
  public PsiFile getFile() {
    return myFile != null ? myFile : PsiDocumentManager.getInstance(getProject()).getPsiFile(getDocument());
  }

  public Project getProject() {
    return myFile != null ? myFile.getProject() : myEditor.getProject();
  }

  /** The key that chose the item (Enter, Tab, or a typed character). */
  public char getCompletionChar() {
    return myCompletionChar;
  }

  public void setAddCompletionChar(boolean addCompletionChar) {
    myAddCompletionChar = addCompletionChar;
  }

  public boolean shouldAddCompletionChar() {
    return myAddCompletionChar;
  }

  public void commitDocument() {
    PsiDocumentManager.getInstance(getProject()).commitDocument(getDocument());
  }
}
