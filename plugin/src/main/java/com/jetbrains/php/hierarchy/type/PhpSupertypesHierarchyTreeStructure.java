/*
 * Builds a tree rooted at one PHP class, where each node's children are its direct supertypes from
 * getSupers, interfaces included. Going down the tree therefore climbs up the inheritance, and
 * each node is expanded on request in buildChildren.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.IdeBundle;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Shows type hierarchy for the type which ascends from the specified type.
 */
public class PhpSupertypesHierarchyTreeStructure extends HierarchyTreeStructure {
  public static final String TYPE = IdeBundle.message("title.hierarchy.supertypes");

  public PhpSupertypesHierarchyTreeStructure(Project project, PhpClass klass) {
    super(project, new PhpTypeHierarchyNodeDescriptor(project,null, klass,true));
  }

  @NotNull
  protected Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    PhpClass aClass = ((PhpTypeHierarchyNodeDescriptor)descriptor).getPhpClass();
    PhpClass[] supers = aClass.getSupers();
    Collection<HierarchyNodeDescriptor> descriptors = new ArrayList<HierarchyNodeDescriptor>();
    for (int i = 0; i < supers.length; i++) {
      // Null entries are skipped, so there can be fewer children than supers. For example, supers
      // {A, null, I} gives two children, A and I.
      if (supers[i] != null) {
        descriptors.add(new PhpTypeHierarchyNodeDescriptor(myProject, descriptor, supers[i], false));
      }
    }
    // The list becomes a plain Object array, which matches the return type.
    return descriptors.toArray();
  }
}
