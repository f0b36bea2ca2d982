// Stand-in for the IDE platform's VisibilityPanelBase: the visibility chooser of a refactoring dialog.
package com.intellij.refactoring.ui;

import javax.swing.JPanel;

public abstract class VisibilityPanelBase<V> extends JPanel {
  public abstract V getVisibility();

  public abstract void setVisibility(V visibility);
}
