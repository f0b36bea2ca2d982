/*
 * Builds the supertypes tree for a PHP class: the root wraps the chosen class as the base, and
 * each node's children are descriptors for the entries of that class's getSupers array, so
 * expanding a node walks upward.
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

public class PhpSupertypesHierarchyTreeStructure extends HierarchyTreeStructure {
  public static final String TYPE = IdeBundle.message("title.hierarchy.supertypes");

  public PhpSupertypesHierarchyTreeStructure(Project project, PhpClass type) {
    super(project, new PhpTypeHierarchyNodeDescriptor(project, null, type, true));
  }

  @NotNull
  protected Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    PhpClass phpClass = ((PhpTypeHierarchyNodeDescriptor)descriptor).getPhpClass();

    PhpClass[] supers = phpClass.getSupers();

    final Collection<HierarchyNodeDescriptor> descriptors = new ArrayList<HierarchyNodeDescriptor>();
    for (int i = 0; i < supers.length; i++) {
        // Null entries are skipped, so supers [A, null, I] yields two children, A and I; a
        // growable list is used because the count is only known after filtering.
        if (supers[i] != null) {
            descriptors.add(new PhpTypeHierarchyNodeDescriptor(myProject, descriptor, supers[i], false));
        }
    }

    return descriptors.toArray();
  }
}
