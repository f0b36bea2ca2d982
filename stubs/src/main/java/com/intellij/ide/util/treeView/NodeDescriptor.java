// Stand-in for the IDE platform's NodeDescriptor: what a tree node shows for its element.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;

/**
 * Unlike the platform's descriptor, stores no shown name, so toString is Object's.
 */
public abstract class NodeDescriptor<E> {
  protected final Project myProject;
  private final NodeDescriptor<?> myParentDescriptor;
  private int myIndex = -1;

  protected NodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor) {
    myProject = project;
    myParentDescriptor = parentDescriptor;
  }

  public NodeDescriptor<?> getParentDescriptor() {
    return myParentDescriptor;
  }

  public abstract boolean update();

  public abstract E getElement();


  public final Project getProject() {
    return myProject;
  }

  public int getWeight() {
    return 0;
  }

  public int getIndex() {
    return myIndex;
  }

  public void setIndex(int index) {
    myIndex = index;
  }
}
