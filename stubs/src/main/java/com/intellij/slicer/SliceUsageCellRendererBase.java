// Stand-in for the IDE platform's SliceUsageCellRendererBase: draws a slice node; the language fills in the text.
package com.intellij.slicer;

import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class SliceUsageCellRendererBase extends ColoredTreeCellRenderer {
  public abstract void customizeCellRendererFor(@NotNull SliceUsage sliceUsage);

  public void append(String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  @Override
  public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                    boolean hasFocus) {
    Object object = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)value).getUserObject() : value;
    if (object instanceof SliceUsage) customizeCellRendererFor((SliceUsage)object);
  }
}
