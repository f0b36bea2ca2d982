// Stand-in for the IDE platform's Caret: one caret of an editor.
package com.intellij.openapi.editor;

public interface Caret {
  int getOffset();
}
