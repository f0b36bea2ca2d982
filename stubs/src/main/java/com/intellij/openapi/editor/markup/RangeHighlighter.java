// Stand-in for the IDE platform's RangeHighlighter: a range of a document drawn with some attributes.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeHighlighter extends RangeMarker {
  int getLayer();

  HighlighterTargetArea getTargetArea();
}
