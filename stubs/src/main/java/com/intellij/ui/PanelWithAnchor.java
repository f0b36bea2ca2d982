// Stand-in for the IDE platform's PanelWithAnchor: a component whose label column lines up with an anchor component.
package com.intellij.ui;

import javax.swing.JComponent;

public interface PanelWithAnchor {
  JComponent getAnchor();

  void setAnchor(JComponent anchor);
}
