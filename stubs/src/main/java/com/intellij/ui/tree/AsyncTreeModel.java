// Stand-in for the IDE platform's AsyncTreeModel: a tree model that loads another one off the UI thread (here: the
// other model's nodes, read as they are).
package com.intellij.ui.tree;

import com.intellij.openapi.Disposable;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class AsyncTreeModel implements TreeModel {
  private final TreeModel myModel;

  public AsyncTreeModel(TreeModel model, Disposable parent) {
    myModel = model;
  }

  @Override
  public Object getRoot() {
    return myModel.getRoot();
  }

  @Override
  public Object getChild(Object parent, int index) {
    return myModel.getChild(parent, index);
  }

  @Override
  public int getChildCount(Object parent) {
    return myModel.getChildCount(parent);
  }

  @Override
  public boolean isLeaf(Object node) {
    return myModel.isLeaf(node);
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
    myModel.valueForPathChanged(path, newValue);
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    return myModel.getIndexOfChild(parent, child);
  }

  @Override
  public void addTreeModelListener(TreeModelListener listener) {
    myModel.addTreeModelListener(listener);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener listener) {
    myModel.removeTreeModelListener(listener);
  }
}
