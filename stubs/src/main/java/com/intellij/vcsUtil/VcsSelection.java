// Stand-in for the IDE platform's VcsSelection: a range of a document to show the version history of.
package com.intellij.vcsUtil;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

/**
 * Holds a document range and an action name. Line numbers are zero-based and count the '\n'
 * characters before each offset, stopping at the text's end.
 */
public class VcsSelection {
  private final Document myDocument;
  private final TextRange myTextRange;
  private final String myActionName;

  public VcsSelection(Document document, TextRange textRange, String actionName) {
    myDocument = document;
    myTextRange = textRange;
    myActionName = actionName;
  }

  public Document getDocument() {
    return myDocument;
  }

  public int getSelectionStartLineNumber() {
    return lineOf(myTextRange.getStartOffset());
  }

  public int getSelectionEndLineNumber() {
    return lineOf(myTextRange.getEndOffset());
  }

  public String getActionName() {
    return myActionName;
  }

  private int lineOf(int offset) {
    String text = myDocument.getText();
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return line;
  }
}
