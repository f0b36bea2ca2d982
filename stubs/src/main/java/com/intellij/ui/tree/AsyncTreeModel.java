// Stand-in for the IDE platform's AsyncTreeModel: a tree model that loads another one off the UI thread.
package com.intellij.ui.tree;

import com.intellij.openapi.Disposable;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class AsyncTreeModel extends DefaultTreeModel {
  public AsyncTreeModel(TreeModel model, Disposable parent) {
    super((TreeNode)model.getRoot());
  }
}
