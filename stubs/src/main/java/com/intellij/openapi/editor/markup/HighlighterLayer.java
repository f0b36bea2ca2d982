// Stand-in for the IDE platform's HighlighterLayer: the order highlighters are drawn in, higher on top.
package com.intellij.openapi.editor.markup;

public interface HighlighterLayer {
  int FIRST = 100;
  int SYNTAX = 1000;
  int ADDITIONAL_SYNTAX = 2000;
  int GUARDED_BLOCKS = 3500;
  int WARNING = 4000;
  int ERROR = 5000;
  int ELEMENT_UNDER_CARET = 5500;
  int SELECTION = 6000;
}
