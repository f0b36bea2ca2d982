// Stand-in for the IDE platform's HierarchyTreeStructure: the tree of a hierarchy view, children built per node and cached.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/**
 * Tree of a hierarchy view, rooted at the base's topmost ancestor; each node's children are built
 * once, then cached on it.
 */
public abstract class HierarchyTreeStructure extends AbstractTreeStructure {
  protected HierarchyNodeDescriptor myBaseDescriptor;
  private HierarchyNodeDescriptor myRoot;
  protected final Project myProject;

  protected HierarchyTreeStructure(Project project, HierarchyNodeDescriptor baseDescriptor) {
    myProject = project;
    myBaseDescriptor = baseDescriptor;
    myRoot = baseDescriptor;
  }

  public final HierarchyNodeDescriptor getBaseDescriptor() {
    return myBaseDescriptor;
  }

  /** Makes the given node the base and its topmost ancestor the root. */
  protected final void setBaseElement(HierarchyNodeDescriptor baseElement) {
    myBaseDescriptor = baseElement;
    myRoot = baseElement;
    while (myRoot.getParentDescriptor() != null) {
      myRoot = (HierarchyNodeDescriptor)myRoot.getParentDescriptor();
    }
  }

  protected abstract Object[] buildChildren(HierarchyNodeDescriptor descriptor);

  public boolean isAlwaysShowPlus() {
    return false;
  }

  /** A "Class" scope keeps only elements inside the base class; other scopes accept everything here. */
  protected boolean isInScope(PsiElement baseClass, PsiElement srcElement, String scopeType) {
    if (HierarchyBrowserBaseEx.SCOPE_CLASS.equals(scopeType)) {
      for (PsiElement e = srcElement; e != null; e = e.getParent()) {
        if (e == baseClass) return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public Object getRootElement() {
    return myRoot;
  }

  @Override
  public Object[] getChildElements(Object element) {
    if (element instanceof HierarchyNodeDescriptor) {
      HierarchyNodeDescriptor descriptor = (HierarchyNodeDescriptor)element;
      Object[] cached = descriptor.getCachedChildren();
      if (cached == null) {
        cached = buildChildren(descriptor);
        descriptor.setCachedChildren(cached);
      }
      return cached;
    }
    return new Object[0];
  }

  @Override
  public Object getParentElement(Object element) {
    return element instanceof HierarchyNodeDescriptor ? ((HierarchyNodeDescriptor)element).getParentDescriptor() : null;
  }

  @Override
  public NodeDescriptor<?> createDescriptor(Object element, NodeDescriptor<?> parentDescriptor) {
    return (NodeDescriptor<?>)element;
  }

  /**
   * This stub does nothing here and hasSomethingToCommit gives false, while the platform commits
   * and checks the project's documents.
   */
  @Override
  public void commit() {
  }

  @Override
  public boolean hasSomethingToCommit() {
    return false;
  }
}
