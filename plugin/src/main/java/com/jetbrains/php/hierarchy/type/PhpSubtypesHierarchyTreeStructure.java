/*
 * Builds a tree rooted at one PHP class, where each node's children are that node's direct
 * subclasses, so every level goes one step down the inheritance. Children are computed per node in
 * buildChildren rather than all at once.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.IdeBundle;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Shows type hierarchy for the type which descends from the specified type.
 */
public class PhpSubtypesHierarchyTreeStructure extends HierarchyTreeStructure {
  public static final String TYPE = IdeBundle.message("title.hierarchy.subtypes");

  /**
   * Lets a subclass supply a prebuilt root descriptor, as PhpTypeHierarchyTreeStructure does with
   * its chain of superclasses.
   */
  protected PhpSubtypesHierarchyTreeStructure(Project project, HierarchyNodeDescriptor baseDescriptor) {
    super(project, baseDescriptor);
  }

  public PhpSubtypesHierarchyTreeStructure(Project project, PhpClass klass) {
    // The root has no parent and is the only node flagged true.
    super(project, new PhpTypeHierarchyNodeDescriptor(project,null,klass,true));
  }

  @NotNull
  protected Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    // The cast holds because this structure creates every node as a
    // PhpTypeHierarchyNodeDescriptor.
    PhpClass aClass = ((PhpTypeHierarchyNodeDescriptor)descriptor).getPhpClass();
    Collection<PhpClass> derived = PhpClassHierarchyUtils.getDirectSubclasses(aClass);
    // The array is sized to the collection, so a class with no subclasses becomes a leaf.
    HierarchyNodeDescriptor[] descriptors = new HierarchyNodeDescriptor[derived.size()];
    int i = 0;
    for (PhpClass psiClass : derived) {
      descriptors[i++] = new PhpTypeHierarchyNodeDescriptor(myProject, descriptor, psiClass, false);
    }
    return descriptors;
  }
}
