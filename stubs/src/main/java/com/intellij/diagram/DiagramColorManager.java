// Stand-in for the IDE platform's DiagramColorManager: the colours of diagram nodes and edges.
package com.intellij.diagram;

import java.awt.Color;

public interface DiagramColorManager {
  Color getEdgeColor(DiagramEdge edge);

  Color getNodeForegroundColor(boolean selected);
}
