package com.jetbrains.php.phing.ui.explorer;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.ColoredTreeCellRenderer;

/**
 * A node of the Phing tool window tree, which draws itself into the tree's renderer.
 */
public abstract class PhingNodeDescriptor extends NodeDescriptor<Object> {
  protected PhingNodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor) {
    super(project, parentDescriptor);
  }

  public abstract void customize(ColoredTreeCellRenderer component);

  @Override
  public boolean update() {
    return false;
  }
}
