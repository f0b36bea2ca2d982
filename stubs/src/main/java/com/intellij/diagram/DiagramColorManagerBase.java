// Stand-in for the IDE platform's DiagramColorManagerBase: default diagram colours.
package com.intellij.diagram;

import java.awt.Color;

public class DiagramColorManagerBase implements DiagramColorManager {
  public static final Color REALIZATION = new Color(0, 130, 0);
  public static final Color DEFAULT_EDGE = Color.DARK_GRAY;

  @Override
  public Color getEdgeColor(DiagramEdge edge) {
    return DEFAULT_EDGE;
  }

  @Override
  public Color getNodeForegroundColor(boolean selected) {
    return selected ? Color.WHITE : Color.BLACK;
  }
}
