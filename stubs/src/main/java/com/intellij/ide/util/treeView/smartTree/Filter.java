// Stand-in for the IDE platform's smart-tree Filter: a toggle that hides the nodes it does not accept.
package com.intellij.ide.util.treeView.smartTree;

public interface Filter extends TreeAction {
  boolean isVisible(TreeElement treeNode);

  /** True where the toggle shows as selected while the filter is off. */
  boolean isReverted();
}
