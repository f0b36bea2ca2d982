// Stand-in for the IDE platform's RelativePoint: a point given relative to a component or a mouse event.
package com.intellij.ui.awt;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class RelativePoint {
  private final Component myComponent;
  private final Point myPoint;

  public RelativePoint(Component component, Point point) {
    myComponent = component;
    myPoint = point;
  }

  public RelativePoint(MouseEvent event) {
    this(event.getComponent(), event.getPoint());
  }

  public Component getComponent() {
    return myComponent;
  }

  public Point getPoint() {
    return myPoint;
  }

  public Point getScreenPoint() {
    Point p = new Point(myPoint);
    if (myComponent != null && myComponent.isShowing()) SwingUtilities.convertPointToScreen(p, myComponent);
    return p;
  }
}
