// Stand-in for the IDE platform's StructureTreeModel: a tree model over a tree structure (here: only its root).
package com.intellij.ui.tree;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.openapi.Disposable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import java.util.Comparator;

public class StructureTreeModel<S extends AbstractTreeStructure> extends DefaultTreeModel {
  public StructureTreeModel(S structure, Comparator<?> comparator, Disposable parent) {
    super(new DefaultMutableTreeNode(structure.getRootElement()));
  }

  public void invalidateAsync() {
  }

  public void invalidate(TreePath path, boolean structure) {
  }
}
