// Stand-in for the IDE platform's Magnificator: zooms a component by a trackpad gesture.
package com.intellij.ui.components;

import java.awt.Point;

public interface Magnificator {
  String CLIENT_PROPERTY_KEY = "JComponent.magnificator";

  Point magnify(double scale, Point at);
}
