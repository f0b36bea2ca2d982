// Stand-in for the IDE platform's RangeHighlighter: a highlighted range of an editor's text, drawn with some attributes.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeHighlighter extends RangeMarker {
  default int getLayer() {
    return HighlighterLayer.SELECTION;
  }

  default HighlighterTargetArea getTargetArea() {
    return HighlighterTargetArea.EXACT_RANGE;
  }
}
