// Stand-in for the IDE platform's ColoredTreeCellRenderer: draws a tree cell as styled text fragments.
package com.intellij.ui;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import java.awt.Component;

public abstract class ColoredTreeCellRenderer extends JLabel implements TreeCellRenderer {
  private final StringBuilder myText = new StringBuilder();

  public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                             boolean hasFocus);

  public void append(String fragment, SimpleTextAttributes attributes) {
    myText.append(fragment);
    setText(myText.toString());
  }

  @Override
  public void setIcon(Icon icon) {
    super.setIcon(icon);
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                boolean hasFocus) {
    myText.setLength(0);
    setText("");
    setIcon(null);
    customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
    return this;
  }
}
