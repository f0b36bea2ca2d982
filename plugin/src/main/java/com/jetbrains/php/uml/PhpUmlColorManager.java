package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramColorManagerBase;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.diagram.presentation.DiagramLineType;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.awt.Color;

/**
 * Colors diagram edges. An interface-to-interface edge with a delta start arrow and a solid line
 * gets the REALIZATION color, and every other edge gets the base class's color.
 */
public class PhpUmlColorManager extends DiagramColorManagerBase {

  public Color getEdgeColor(DiagramEdge edge) {
    // A null edge skips the checks and goes straight to the base class. Both ends must resolve to
    // PHP interfaces, so an edge from a class to an interface keeps the default color.
    return edge != null
           && isInterface(edge.getSource().getIdentifyingElement())
           && isInterface(edge.getTarget().getIdentifyingElement())
           && edge.getRelationship().getStartArrow() == DiagramRelationshipInfo.DELTA
           && edge.getRelationship().getLineType() == DiagramLineType.SOLID ? REALIZATION : super.getEdgeColor(edge);
  }

  private static boolean isInterface(Object element) {
    return element instanceof PhpClass && ((PhpClass)element).isInterface();
  }
}
