// Stand-in for the IDE platform's HighlightableCellRenderer: a tree cell renderer showing a text and an icon.
package com.intellij.ui;

import java.awt.Component;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class HighlightableCellRenderer extends JLabel implements TreeCellRenderer {
  /** Shows the value's text with no icon; subclasses set their own text, icon and border after this. */
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                boolean hasFocus) {
    setText(value == null ? "" : value.toString());
    setIcon((Icon)null);
    return this;
  }
}
