// Stand-in for the IDE platform's ScrollPaneFactory: makes scroll panes.
package com.intellij.ui;

import javax.swing.JScrollPane;
import java.awt.Component;

/**
 * Gives plain JScrollPane objects, where the platform's factory gives its own JBScrollPane
 * subclass.
 */
public class ScrollPaneFactory {
  public static JScrollPane createScrollPane() {
    return new JScrollPane();
  }

  public static JScrollPane createScrollPane(Component view) {
    return new JScrollPane(view);
  }

  public static JScrollPane createScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
    return new JScrollPane(view, vsbPolicy, hsbPolicy);
  }

  public static JScrollPane createScrollPane(Component view, boolean withoutBorder) {
    JScrollPane pane = createScrollPane(view);
    if (withoutBorder) pane.setBorder(null);
    return pane;
  }
}
