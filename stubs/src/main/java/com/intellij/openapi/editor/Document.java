// Stand-in for the IDE platform's Document: the editable text of a file.
package com.intellij.openapi.editor;

public interface Document {
  String getText();
}
