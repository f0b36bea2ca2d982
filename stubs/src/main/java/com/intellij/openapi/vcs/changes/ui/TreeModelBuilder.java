// Stand-in for the IDE platform's TreeModelBuilder: builds the model of a changes tree (here: a flat list of changes).
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;

import java.util.Collection;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class TreeModelBuilder {
  public final DefaultMutableTreeNode myRoot = new DefaultMutableTreeNode();

  public TreeModelBuilder(Project project, ChangesGroupingPolicyFactory grouping) {
  }

  public static DefaultTreeModel buildEmpty() {
    return new DefaultTreeModel(new DefaultMutableTreeNode());
  }

  public TreeModelBuilder insertChanges(Collection<? extends Change> changes, DefaultMutableTreeNode subtreeRoot) {
    for (Change change : changes) subtreeRoot.add(new DefaultMutableTreeNode(change));
    return this;
  }

  public DefaultTreeModel build() {
    return new DefaultTreeModel(myRoot);
  }
}
