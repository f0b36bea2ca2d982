// Stand-in for the IDE platform's Editor: an open text editor.
package com.intellij.openapi.editor;

public interface Editor {
  Document getDocument();

  CaretModel getCaretModel();
}
