// Stand-in for the IDE platform's NodeDescriptor: what a tree node shows, with its parent node.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;

public abstract class NodeDescriptor<E> {
  protected final Project myProject;
  private final NodeDescriptor<?> myParentDescriptor;

  protected NodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor) {
    myProject = project;
    myParentDescriptor = parentDescriptor;
  }

  public final NodeDescriptor<?> getParentDescriptor() {
    return myParentDescriptor;
  }

  public final Project getProject() {
    return myProject;
  }

  public abstract E getElement();

  public int getWeight() {
    return 0;
  }
}
