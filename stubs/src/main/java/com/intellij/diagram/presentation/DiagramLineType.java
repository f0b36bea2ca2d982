// Stand-in for the IDE platform's DiagramLineType: how an edge's line is drawn.
package com.intellij.diagram.presentation;

public enum DiagramLineType {
  SOLID, DASHED, DOTTED, DASH_DOTTED
}
