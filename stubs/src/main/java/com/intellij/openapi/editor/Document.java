// Stand-in for the IDE platform's editor Document: the text of an open file.
package com.intellij.openapi.editor;

public interface Document {
  void insertString(int offset, CharSequence s);

  String getText();

  default CharSequence getCharsSequence() {
    return getText();
  }

  default CharSequence getImmutableCharSequence() {
    return getText();
  }
}
