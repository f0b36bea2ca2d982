// Stand-in for the IDE platform's DiagramRelationshipInfo: how an edge is drawn (line type, arrow shapes, label).
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramLineType;

public interface DiagramRelationshipInfo {
  /** An arrow head shape. */
  final class Shape {
    private final String myName;

    private Shape(String name) {
      myName = name;
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  Shape NONE = new Shape("none");
  Shape DELTA = new Shape("delta");
  Shape ANGLE = new Shape("angle");
  Shape DIAMOND = new Shape("diamond");
  Shape WHITE_DELTA = new Shape("white_delta");

  Shape getStartArrow();

  Shape getEndArrow();

  DiagramLineType getLineType();

  default String getLabel() {
    return null;
  }
}
