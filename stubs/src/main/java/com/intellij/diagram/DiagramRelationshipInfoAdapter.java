// Stand-in for the IDE platform's DiagramRelationshipInfoAdapter: a relationship kind given by name, line type and arrows.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramLineType;

public class DiagramRelationshipInfoAdapter implements DiagramRelationshipInfo {
  private final String myName;
  private final DiagramLineType myLineType;
  private final Shape myStartArrow;
  private final Shape myEndArrow;

  public DiagramRelationshipInfoAdapter(String name, DiagramLineType lineType, Shape startArrow, Shape endArrow) {
    myName = name;
    myLineType = lineType;
    myStartArrow = startArrow;
    myEndArrow = endArrow;
  }

  @Override
  public Shape getStartArrow() {
    return myStartArrow;
  }

  @Override
  public Shape getEndArrow() {
    return myEndArrow;
  }

  @Override
  public DiagramLineType getLineType() {
    return myLineType;
  }

  @Override
  public String toString() {
    return myName;
  }
}
