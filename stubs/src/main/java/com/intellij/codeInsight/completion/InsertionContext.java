// Stand-in for the IDE platform's InsertionContext: where a chosen completion item is being inserted.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;

public class InsertionContext {
  private final Editor myEditor;
  private final int myTailOffset;

  public InsertionContext(Editor editor, int tailOffset) {
    myEditor = editor;
    myTailOffset = tailOffset;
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
}
