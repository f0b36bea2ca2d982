// Stand-in for the IDE platform's DefaultTreeExpander: expands and collapses a JTree row by row.
package com.intellij.ide;

import javax.swing.JTree;
import java.util.function.Supplier;

/**
 * Collapsing ignores keepSelectionLevel, which the platform uses to keep the selection in view.
 */
public class DefaultTreeExpander implements TreeExpander {
  private final Supplier<? extends JTree> myTree;

  public DefaultTreeExpander(Supplier<? extends JTree> tree) {
    myTree = tree;
  }

  @Override
  public void expandAll() {
    JTree tree = myTree.get();
    if (tree != null && isEnabled(tree)) {
      for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
    }
  }

  @Override
  public void collapseAll() {
    JTree tree = myTree.get();
    if (tree != null && isEnabled(tree)) collapseAll(tree, 1);
  }

  protected void collapseAll(JTree tree, int keepSelectionLevel) {
    for (int row = tree.getRowCount() - 1; row >= 0; row--) tree.collapseRow(row);
  }

  protected boolean isEnabled(JTree tree) {
    return tree.getRowCount() > 0;
  }
}
