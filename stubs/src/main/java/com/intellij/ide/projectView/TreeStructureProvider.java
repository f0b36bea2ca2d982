// Stand-in for the IDE platform's TreeStructureProvider: changes the children the project view shows for a node.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public interface TreeStructureProvider {
  Collection<AbstractTreeNode> modify(AbstractTreeNode parent, Collection<AbstractTreeNode> children, ViewSettings settings);

  /** Data the provider gives for the selected nodes; none by default. */
  default @Nullable Object getData(Collection<AbstractTreeNode> selected, String dataId) {
    return null;
  }
}
