// Stand-in for the IDE platform's RangeMarker: a range of a document.
package com.intellij.openapi.editor;

public interface RangeMarker {
  int getStartOffset();

  int getEndOffset();
}
