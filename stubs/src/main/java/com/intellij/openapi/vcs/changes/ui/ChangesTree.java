// Stand-in for the IDE platform's ChangesTree: a tree of changes, optionally with check boxes.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.StatusText;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

public abstract class ChangesTree extends JTree {
  protected final Project myProject;
  private final StatusText myEmptyText = new StatusText();

  /**
   * Both flags are ignored in this stub, unlike the platform tree, which uses them for check boxes
   * and problem highlighting.
   */
  public ChangesTree(Project project, boolean showCheckboxes, boolean highlightProblems) {
    super(TreeModelBuilder.buildEmpty());
    myProject = project;
  }

  public abstract void rebuildTree();

  public void setKeepTreeState(boolean keepTreeState) {
  }

  public StatusText getEmptyText() {
    return myEmptyText;
  }

  public ChangesGroupingPolicyFactory getGrouping() {
    return null;
  }

  public void updateTreeModel(DefaultTreeModel model) {
    setModel(model);
  }

  public void expandDefaults() {
  }

  public void uiDataSnapshot(DataSink sink) {
  }
}
