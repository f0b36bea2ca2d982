// Stand-in for the IDE platform's RangeHighlighter: a highlighted range of an editor's text.
package com.intellij.openapi.editor.markup;

public interface RangeHighlighter {
  int getStartOffset();

  int getEndOffset();
}
