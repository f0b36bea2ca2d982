/*
 * A hierarchy tree node that wraps one PHP class and passes it to the base descriptor as the
 * node's element.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.PhpClass;

/**
 * A node of the PHP type hierarchy: one class or interface.
 */
public class PhpTypeHierarchyNodeDescriptor extends HierarchyNodeDescriptor {
  public PhpTypeHierarchyNodeDescriptor(Project project, HierarchyNodeDescriptor parentDescriptor, PhpClass phpClass, boolean isBase) {
    super(project, parentDescriptor, phpClass, isBase);
  }

  public PhpClass getPhpClass() {
    // The cast holds because the constructor only accepts a PhpClass as the element.
    return (PhpClass)getPsiElement();
  }
}
