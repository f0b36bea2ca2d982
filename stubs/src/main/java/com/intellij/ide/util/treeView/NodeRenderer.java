// Stand-in for the IDE platform's NodeRenderer: draws a tree node from its descriptor's presentation.
package com.intellij.ide.util.treeView;

import com.intellij.navigation.ItemPresentation;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Shows a descriptor's icon and plain presentable text, dropping the colored fragments and
 * location text the platform renderer draws.
 */
public class NodeRenderer extends ColoredTreeCellRenderer {
  @Override
  public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                    boolean hasFocus) {
    Object node = value instanceof DefaultMutableTreeNode treeNode ? treeNode.getUserObject() : value;
    ItemPresentation presentation = getPresentation(node);
    if (presentation == null) {
      if (node != null) append(node.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
      return;
    }
    setIcon(presentation.getIcon(expanded));
    if (presentation.getPresentableText() != null) append(presentation.getPresentableText(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  protected ItemPresentation getPresentation(Object node) {
    return node instanceof PresentableNodeDescriptor<?> descriptor ? descriptor.getPresentation() : null;
  }
}
