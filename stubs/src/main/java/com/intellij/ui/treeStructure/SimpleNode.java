// Stand-in for the IDE platform's SimpleNode: a node of a SimpleTree that lists its own children.
package com.intellij.ui.treeStructure;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.ide.util.treeView.PresentableNodeDescriptor;
import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;
import java.util.Arrays;

public abstract class SimpleNode extends PresentableNodeDescriptor<Object> {
  protected static final SimpleNode[] NO_CHILDREN = new SimpleNode[0];

  protected SimpleNode(Project project, NodeDescriptor parentDescriptor) {
    super(project, parentDescriptor);
  }

  protected SimpleNode(SimpleNode parent) {
    this(parent == null ? null : parent.getProject(), parent);
  }

  protected SimpleNode() {
    this(null, null);
  }

  public abstract SimpleNode[] getChildren();

  @Override
  protected void update(PresentationData presentation) {
  }

  @Override
  public Object getElement() {
    return this;
  }

  @Override
  public PresentableNodeDescriptor getChildToHighlightAt(int index) {
    return null;
  }

  /** The values that make two nodes of one class the same node; none means only the node itself. */
  public Object[] getEqualityObjects() {
    return new Object[0];
  }

  public boolean isAutoExpandNode() {
    return false;
  }

  public void handleSelection(SimpleTree tree) {
  }

  public void handleDoubleClickOrEnter(SimpleTree tree, InputEvent inputEvent) {
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    Object[] objects = getEqualityObjects();
    return objects.length > 0 && o != null && o.getClass() == getClass() && Arrays.equals(objects, ((SimpleNode)o).getEqualityObjects());
  }

  @Override
  public int hashCode() {
    Object[] objects = getEqualityObjects();
    return objects.length > 0 ? Arrays.hashCode(objects) : System.identityHashCode(this);
  }
}
